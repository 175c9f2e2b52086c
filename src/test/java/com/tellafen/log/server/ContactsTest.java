/*
 * Tests of the server's contacts calls through sm: the signed contacts tree with its change check
 * by updatedTime, and which users each access type lets a user see. As in the other server tests,
 * calls run as the latest colleague until as(admin) switches.
 */
package com.tellafen.log.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tellafen.log.server.entity.Dept;
import com.tellafen.log.server.request.GetAuthContactsRequest;
import com.tellafen.log.server.request.GetContactsRequest;
import com.tellafen.log.server.response.GetContactsResponse;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

public class ContactsTest extends ServerTestBase {

    private GetContactsResponse contacts(String userId, String lastUpdated) throws Exception {
        GetContactsRequest f = new GetContactsRequest();
        f.setUserID(userId);
        f.setSignCert(certB64);
        // The request carries the certificate and a signature over the user id, made with
        // ServerTestBase's helpers.
        f.setSignData(sign(userId));
        f.setLastUpdated(lastUpdated);
        return sm.getContacts(f);
    }

    private String auth(String userId, int type) throws Exception {
        GetAuthContactsRequest f = new GetAuthContactsRequest();
        f.setUserID(userId);
        f.setType(type);
        return sm.getAuthContacts(f).toString();
    }

    @Test
    public void contactsTreeAndWhoMaySeeWhom() throws Exception {
        String admin = registerAdmin("快办");
        String zhang = addColleague("张三", "13900000002");
        GetContactsResponse r = contacts(zhang, null);
        assertTrue(r.isModified());
        JSONObject json = new JSONObject(r.getJson());
        Dept root = Dept.parse(json.getJSONArray("depts").getJSONObject(0));
        assertEquals("快办", root.getDepName());
        // The colleague is the second contact of the root department.
        assertEquals("张三", root.getContacts().get(1).getUserName());
        assertEquals("13900000002", root.getContacts().get(1).getMobilePhone());
        // Sending back the updatedTime from the last reply must report no change.
        assertFalse(contacts(zhang, json.getString("updatedTime")).isModified());

        // Types 1 and 2 return the caller alone, and the caller with the administrator; the lists
        // are compared as strings, so order matters.
        assertEquals(Arrays.asList(zhang).toString(), auth(zhang, 1));
        assertEquals(Arrays.asList(zhang, admin).toString(), auth(zhang, 2));
        as(admin);
        // As administrator, type 3 lists the administrator first, then the colleague.
        assertEquals(Arrays.asList(admin, zhang).toString(), auth(admin, 3));
        String li = addColleague("李四", "13900000003");
        // Adding a user changes the contacts, so the old updatedTime must report a modification.
        assertTrue(contacts(li, json.getString("updatedTime")).isModified());
    }
}
