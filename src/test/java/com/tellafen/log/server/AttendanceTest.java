/*
 * Tests of the server's attendance and position calls through sm, each request built by a small
 * helper with fixed coordinates and today's date. After addColleague the calls run as that
 * colleague until as(admin) switches to the administrator, which decides what each user may see.
 */
package com.tellafen.log.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tellafen.crypto.enroll.server.ServerResponseException;
import com.tellafen.log.server.entity.Position;
import com.tellafen.log.server.entity.Record;
import com.tellafen.log.server.request.AttendRequest;
import com.tellafen.log.server.request.GetAttendListRequest;
import com.tellafen.log.server.request.GetPostionRequest;
import com.tellafen.log.server.request.SendPositionRequest;
import com.tellafen.log.server.response.GetAttendListResponse;

import java.time.LocalDate;
import java.util.List;

import org.junit.Test;

public class AttendanceTest extends ServerTestBase {

    private String attend(int type) throws Exception {
        AttendRequest f = new AttendRequest();
        f.setType(type);
        f.setLongitude("114.5");
        f.setLatitude("38.0");
        f.setAddress("石家庄");
        return sm.attend(f);
    }

    private int position(String latitude, int force) throws Exception {
        SendPositionRequest f = new SendPositionRequest();
        f.setLongitude("114.5");
        f.setLatitude(latitude);
        f.setAddress("石家庄");
        f.setForceSend(force);
        return sm.sendPosition(f);
    }

    private GetAttendListResponse attendList(String userId, boolean badOnly) throws Exception {
        GetAttendListRequest f = new GetAttendListRequest();
        f.setGetUserID(userId);
        f.setDate(LocalDate.now().toString());
        f.setPageNum(1);
        f.setPageSize(10);
        f.setBadOnly(badOnly);
        return sm.getAttendList(f);
    }

    private GetPostionRequest who(String userIds) {
        GetPostionRequest f = new GetPostionRequest();
        f.setGetUserID(userIds);
        f.setDate(LocalDate.now().toString());
        return f;
    }

    @Test
    public void checkInOutAndDays() throws Exception {
        String admin = registerAdmin("快办");
        String zhang = addColleague("张三", "13900000002");
        assertNull(sm.getLastAttend(zhang));
        // Check-in is type 1; the returned string must equal the value asserted.
        assertEquals("600000", attend(1));
        assertEquals(1, sm.getLastAttend(zhang).getType());
        // A forced position report is accepted after check-in with result 1.
        assertEquals(1, position("38.0", 1));
        try {
            // A second check-in on the same day is refused with the server's message.
            attend(1);
            fail();
        } catch (ServerResponseException e) {
            assertEquals("今天已签到", e.getMessage());
        }
        attend(2);
        assertEquals(2, sm.getLastAttend(zhang).getType());

        // With a null user id the list covers the caller; badOnly keeps only days marked bad.
        GetAttendListResponse r = attendList(null, true);
        assertEquals("张三", r.getUserName());
        assertEquals(1, r.getTotal());
        assertEquals(1, r.getBadDays());
        Record day = r.getRecords().get(0);
        assertEquals(LocalDate.now().toString(), day.getDate());
        assertTrue(day.isBad());
        // Worktime for the day is expected as "0", and the check-out is the second entry of the
        // day.
        assertEquals("0", day.getWorktime());
        assertEquals(2, day.getAttendList().get(1).getType());
        assertEquals(38.0, day.getAttendList().get(1).getLatlng().latitude, 0);
        try {
            // The colleague may not read the administrator's attendance.
            attendList(admin, false);
            fail();
        } catch (ServerResponseException e) {
            assertEquals("无权查看该用户的考勤", e.getMessage());
        }
    }

    @Test
    public void positionsAndTracks() throws Exception {
        String admin = registerAdmin("快办");
        String zhang = addColleague("张三", "13900000002");
        attend(1);
        // Plain (not forced) reports after check-in are accepted, giving two points for the track.
        assertEquals(1, position("38.0", 0));
        assertEquals(1, position("38.1", 0));
        try {
            // The colleague may not read the administrator's track.
            sm.getTrackList(who(admin));
            fail();
        } catch (ServerResponseException e) {
            assertEquals("无权查看该用户的轨迹", e.getMessage());
        }
        as(admin);
        // For the administrator alone there is no position today, so the reply is null rather than
        // an empty list.
        assertNull(sm.getPositionList(who(admin)));
        // An empty id list asks for everyone's latest position: one entry, the colleague's last
        // report at 38.1.
        List<Position> latest = sm.getPositionList(who("")).getRecords();
        assertEquals(1, latest.size());
        assertEquals("张三", latest.get(0).getUsername());
        assertEquals(38.1, latest.get(0).getLatlng().latitude, 0);
        List<Position> track = sm.getTrackList(who(zhang)).getRecords();
        assertEquals(2, track.size());
        // The track keeps every report in time order, the 38.0 point first.
        assertEquals(38.0, track.get(0).getLatlng().latitude, 0);
    }
}
