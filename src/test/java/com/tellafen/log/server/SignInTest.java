/*
 * Tests sign-up and sign-in against the in-process server. It covers a wrong SMS code, a getUser
 * call with a wrong and then the right password, and a colleague whose certificate first logs in
 * unlinked ("-1"). The same certificate is then bound by a username login and afterwards
 * recognised without one. A second test checks that a call made with no session raises
 * SessionInvalidException.
 */
package com.tellafen.log.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tellafen.crypto.enroll.server.ServerResponseException;
import com.tellafen.crypto.enroll.server.SessionInvalidException;
import com.tellafen.log.server.request.GetMessageRequest;
import com.tellafen.log.server.request.GetUserRequest;
import com.tellafen.log.server.request.GetVerifyCodeRequest;
import com.tellafen.log.server.request.RegUntilRequest;
import com.tellafen.log.server.response.GetUserResponse;

import org.junit.Test;

public class SignInTest extends ServerTestBase {

    @Test
    public void registerGetUserAndLogin() throws Exception {
        GetVerifyCodeRequest v = new GetVerifyCodeRequest();
        v.setMobilePhone("13800000001");
        sm.getVerifyCode(v);
        RegUntilRequest bad = new RegUntilRequest();
        // Prefixing "x" guarantees the code can never match.
        bad.setCode("x" + code("13800000001"));
        bad.setDivname("快办");
        bad.setMobilephone("13800000001");
        bad.setPassword("pw");
        bad.setRealname("管理员");
        bad.setUsername("admin");
        try {
            sm.regUntil(bad);
            fail();
        } catch (ServerResponseException e) {
            assertEquals("验证码错误", e.getMessage());
        }
        String admin = registerAdmin("快办");
        // "-1" is the id login returns for an unlinked certificate, so the admin's certificate
        // must already be linked.
        assertNotEquals("-1", admin);

        GetUserRequest u = new GetUserRequest();
        u.setUserName("admin");
        u.setPassword("wrong");
        u.setDivId(divid);
        try {
            sm.getUser(u);
            fail();
        } catch (ServerResponseException e) {
            assertTrue(e.getMessage().contains("密码"));
        }
        u.setPassword("pw");
        GetUserResponse user = sm.getUser(u);
        assertEquals(admin, user.getUserId());
        assertEquals("快办", user.getDivName());
        assertEquals("13800000001", user.getMobilephone());
        assertNotEquals("", user.getCertCN());

        String[] c = newColleague("张三", "13900000002");
        // No username is sent, so the newly installed certificate is not yet linked to an account.
        assertEquals("-1", signIn(c[0], c[1], null, null));
        // Logs in with the phone number as the username and the invited password, which binds the
        // certificate installed just above.
        String colleague = login("13900000002", c[2]);
        assertNotEquals("-1", colleague);
        assertNotEquals(admin, colleague);
        // Once it is bound, the certificate alone yields the same userid.
        assertEquals(colleague, login(null, null));
    }

    @Test
    public void sessionLessCallExpires() throws Exception {
        GetMessageRequest f = new GetMessageRequest();
        f.setPagenum(1);
        f.setPagesize(10);
        try {
            sm.getMessageList(f);
            fail();
        } catch (SessionInvalidException e) {
            // Result-Code 3
        }
    }
}
