/*
 * Tests of the server's messages, meetings and logs through sm: the colleague sends twelve logs,
 * the administrator pages them and sends a message with an image and a meeting, both reply, and
 * the reply lists, sign and leave counts are checked. as() switches the acting user between steps,
 * which decides whose lists are returned.
 */
package com.tellafen.log.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.tellafen.crypto.enroll.server.ServerResponseException;
import com.tellafen.log.server.entity.Message;
import com.tellafen.log.server.entity.Reply;
import com.tellafen.log.server.request.GetMessageRequest;
import com.tellafen.log.server.request.ReplyRequest;
import com.tellafen.log.server.request.SendLogRequest;
import com.tellafen.log.server.request.SendMessageRequest;
import com.tellafen.log.server.response.GetMessageResponse;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

public class MessagesTest extends ServerTestBase {

    private GetMessageRequest page(int num, String date) {
        GetMessageRequest f = new GetMessageRequest();
        f.setPagenum(num);
        f.setPagesize(10);
        f.setDate(date);
        return f;
    }

    private ReplyRequest reply(Message m, String to, String content) {
        ReplyRequest f = new ReplyRequest();
        f.setReplyid(m.getId());
        f.setReplyto(to);
        f.setContent(content);
        return f;
    }

    @Test
    public void messagesMeetingsAndLogsWithReplies() throws Exception {
        String admin = registerAdmin("快办");
        String zhang = addColleague("张三", "13900000002");
        for (int i = 1; i <= 12; i++) {
            SendLogRequest log = new SendLogRequest();
            log.setUserid(zhang);
            log.setContent("日志" + i);
            log.setLongitude("114.5");
            log.setLatitude("38.0");
            log.setAddress("石家庄");
            sm.sendLog(log);
        }
        as(admin);
        // Server pages start at 1 and are newest first: page 1 holds logs 12 down to 3, page 2
        // holds 2 and 1.
        GetMessageResponse logs = sm.getLogList(page(2, null));
        assertEquals(12, logs.getTotal());
        assertEquals(2, logs.getRecords().size());
        assertEquals("日志2", logs.getRecords().get(0).getContent());
        assertEquals(38.0, logs.getRecords().get(0).getLatlng().latitude, 0);
        assertEquals(10, sm.getLogList(page(1, java.time.LocalDate.now().toString())).getRecords().size());
        // A date without logs yields null, not an empty list.
        assertNull(sm.getLogList(page(1, java.time.LocalDate.now().minusDays(1).toString())));

        File image = tmp.newFile("a.jpg");
        Files.write(image.toPath(), new byte[]{1, 2, 3});
        SendMessageRequest msg = new SendMessageRequest();
        msg.setUserid(admin);
        msg.setReceivers(zhang);
        msg.setContent("开会");
        msg.setLongitude("114.5");
        msg.setLatitude("38.0");
        msg.setAddress("石家庄");
        msg.setImagePath(image.getPath());
        // sendMessage uploads the image and returns its URL, which getDownloadFileInfo reads back
        // as a stream.
        String url = sm.sendMessage(msg);
        // The same request is reused for the meeting, without the image.
        msg.setImagePath(null);
        sm.sendMeeting(msg);
        List list = sm.getDownloadFileInfo(url);
        assertArrayEquals(new byte[]{1, 2, 3}, ((InputStream) list.get(0)).readAllBytes());

        as(zhang);
        Message m = sm.getMessageList(page(1, null)).getRecords().get(0);
        assertEquals(url, m.getImageUrl());
        assertEquals("管理员", m.getUserName());
        sm.replyMessage(reply(m, admin, "收到"));
        Message meeting = sm.getMeetingList(page(1, null)).getRecords().get(0);
        // The meeting reply from the colleague counts as a sign-in, the administrator's leave
        // reason below as a leave.
        sm.replyMeeting(reply(meeting, null, "签到！"));
        as(admin);
        sm.replyMeeting(reply(meeting, null, "未参加会议，请假原因：出差"));
        try {
            // The meeting's id is not a log, so replyLog is refused.
            sm.replyLog(reply(meeting, null, "好"));
            fail();
        } catch (ServerResponseException e) {
            assertEquals("回复的内容不存在", e.getMessage());
        }

        Reply r = sm.getMessageList(page(1, null)).getRecords().get(0).getReplies().get(0);
        // A reply to a named user gets the user name in the form "sender 回复 receiver", and its
        // replyID is the message's id.
        assertEquals("张三 回复 管理员", r.getUserName());
        assertEquals(m.getId(), r.getReplyID());
        assertEquals(4, r.getType());
        meeting = sm.getMeetingList(page(1, null)).getRecords().get(0);
        assertEquals("张三", meeting.getMeetingman());
        // One sign-in and one leave were replied, so each count is 1.
        assertEquals(1, meeting.getSigncount());
        assertEquals(1, meeting.getLeavecount());
    }
}
