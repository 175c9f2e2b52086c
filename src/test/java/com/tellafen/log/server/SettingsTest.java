/*
 * Runs one end-to-end scenario against the in-process server. It uploads a head image and reads
 * the same bytes back, checks that inviting the admin's own phone is refused, and binds push with
 * the certCN from getUser. It then has the admin and a colleague exchange move-car notices, checks
 * the notice text the colleague receives, and checks that a crash report is stored with the id of
 * the last user signed in.
 */
package com.tellafen.log.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.tellafen.crypto.enroll.server.ServerResponseException;
import com.tellafen.log.server.request.BindPushRequest;
import com.tellafen.log.server.request.GetMessageRequest;
import com.tellafen.log.server.request.GetUserConfigRequest;
import com.tellafen.log.server.request.GetUserRequest;
import com.tellafen.log.server.request.InviteUserRequest;
import com.tellafen.log.server.request.MoveCarRequest;
import com.tellafen.log.server.request.SetUserConfigRequest;
import com.tellafen.server.Main;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;

public class SettingsTest extends ServerTestBase {

    /**
     * Sends a move-car notice as userId about the car with plate content, giving own as the
     * sender's car number and fixed coordinates; it returns the server's reply text, which the
     * test expects to be "" on success.
     */
    private String moveCar(String userId, String plate, String own) throws Exception {
        MoveCarRequest f = new MoveCarRequest();
        f.setUserid(userId);
        f.setContent(plate);
        f.setOwnerCarNo(own);
        f.setLongitude("114.5");
        f.setLatitude("38.0");
        f.setAddress("石家庄");
        return sm.moveCar(f);
    }

    @Test
    public void headImageInvitesPushMoveCarAndCrashReports() throws Exception {
        String admin = registerAdmin("快办");
        File head = tmp.newFile("head.jpg");
        // Two known bytes, so the download can be compared byte for byte.
        Files.write(head.toPath(), new byte[]{7, 8});
        SetUserConfigRequest set = new SetUserConfigRequest();
        set.setUserid(admin);
        set.setKey("head");
        set.setAttachment(head.getPath());
        set.setDescription("用户头像");
        sm.setUserConfig(set);
        GetUserConfigRequest get = new GetUserConfigRequest();
        get.setUserID(admin);
        get.setKey("head");
        // The value from getUserConfig is passed straight to getDownloadFileInfo, whose element 0
        // is the file's InputStream.
        InputStream in = (InputStream) sm.getDownloadFileInfo(sm.getUserConfig(get)).get(0);
        assertArrayEquals(new byte[]{7, 8}, in.readAllBytes());

        InviteUserRequest invite = new InviteUserRequest();
        invite.setNames("管理员");
        invite.setMobilephones("13800000001");
        try {
            // 13800000001 is the admin's own phone from registerAdmin, so this invite must fail
            // with the already-a-member message.
            sm.inviteUser(invite);
            fail();
        } catch (ServerResponseException e) {
            assertEquals("13800000001 已是本单位成员", e.getMessage());
        }

        GetUserRequest user = new GetUserRequest();
        user.setUserName("admin");
        user.setPassword("pw");
        user.setDivId(divid);
        BindPushRequest push = new BindPushRequest();
        push.setCertCN(sm.getUser(user).getCertCN());
        push.setUserID(admin);
        sm.bindPush(push);

        String zhang = addColleague("张三", "13900000002");
        // This runs in zhang's session, because addColleague ended with his login.
        moveCar(zhang, "冀A22222", "冀A11111");
        // Each as logs in again, so the next call runs in that user's session.
        as(admin);
        assertEquals("", moveCar(admin, "冀A11111", "冀A22222"));
        as(zhang);
        GetMessageRequest page = new GetMessageRequest();
        page.setPagenum(1);
        page.setPagesize(10);
        assertEquals("挪车通知：车牌为冀A11111的车辆挡住了冀A22222，请尽快挪车。", sm.getMessageList(page).getRecords().get(0).getContent());

        File report = tmp.newFile("crash.properties");
        Files.write(report.toPath(), "STACK_TRACE=boom".getBytes());
        sm.sendCrashReport(report);
        // The server's handler holds the store's lock while it changes the store, so reading under
        // the same lock sees a finished write.
        synchronized (Main.store()) {
            // The report was sent while zhang's session was current, so the first row must carry
            // his id.
            assertEquals(zhang, Main.store().table("crashreports").get(0).get("userid"));
        }
    }
}
