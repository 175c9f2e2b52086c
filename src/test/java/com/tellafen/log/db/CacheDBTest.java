/*
 * Robolectric tests of the local SQLite cache that list screens read when offline: messages and
 * replies through MessageDB and ReplyDB, and reminders through NotifyDB. Each test gets the
 * database from DatabaseHelper in a field initialiser and closes it in close(), so every test
 * instance opens it anew.
 */
package com.tellafen.log.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.sqlite.SQLiteDatabase;

import com.tellafen.log.App;
import com.tellafen.log.server.entity.Message;
import com.tellafen.log.server.entity.Notify;
import com.tellafen.log.server.entity.Reply;
import com.tellafen.log.server.request.GetMessageRequest;
import com.tellafen.log.server.response.GetMessageResponse;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Stores what the list screens get from the server and pages it back as their offline fallback does. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class CacheDBTest {
    private final SQLiteDatabase db = DatabaseHelper.getDatabase(RuntimeEnvironment.getApplication());

    @After
    public void close() {
        DatabaseHelper.closeDatabase();
    }

    /**
     * Builds a type-2 request of 10 rows per page; null userIds or date leave that filter unset.
     */
    private GetMessageResponse page(String userIds, String date, int pageNum) throws DBException {
        GetMessageRequest q = new GetMessageRequest();
        q.setType(2);
        q.setGetuserid(userIds);
        q.setDate(date);
        q.setPagenum(pageNum);
        q.setPagesize(10);
        return MessageDB.getByPage(db, q);
    }

    @Test
    public void messagesWithRepliesRoundTrip() throws Exception {
        JSONArray records = new JSONArray();
        // Twelve records: even ids belong to user "1", odd ids to user "2", record i is dated day
        // i of one month, and each carries a single reply "r"+i.
        for (int i = 1; i <= 12; i++) {
            records.put(new JSONObject().put("id", "" + i).put("userid", i % 2 == 0 ? "1" : "2").put("content", "日志" + i)
                    .put("time", String.format("2024-05-%02d 10:00:00", i)).put("longitude", "114.5").put("latitude", "38.0")
                    .put("address", "石家庄").put("signcount", 0).put("leavecount", 0)
                    .put("replies", new JSONArray().put(new JSONObject().put("id", "r" + i).put("userid", "1").put("content", "好")
                            .put("time", String.format("2024-05-%02d 11:00:00", i)))));
        }
        // Storing the same records twice must still leave 12 messages and 12 replies, so
        // insertOrUpdate replaces rows by id instead of adding copies.
        for (int round = 0; round < 2; round++) {
            for (Message m : GetMessageResponse.parse(new JSONObject().put("records", records).put("total", 12), 2).getRecords()) {
                MessageDB.insertOrUpdate(db, m);
                for (Reply r : m.getReplies()) ReplyDB.insertOrUpdate(db, r);
            }
        }
        // Pages start at 0 and rows come newest first: page 0 holds records 12 down to 3, page 1
        // holds 2 and 1, so its first record is record 2.
        GetMessageResponse second = page(null, null, 1);
        assertEquals(12, second.getTotal());
        assertEquals(2, second.getRecords().size());
        Message m = second.getRecords().get(0);
        assertEquals("日志2", m.getContent());
        assertEquals(38.0, m.getLatlng().latitude, 0);
        assertEquals("r2", m.getReplies().get(0).getId());
        // A reply's replyID is the id of the message it belongs to.
        assertEquals("2", m.getReplies().get(0).getReplyID());
        // saved again as read back, they keep their own rows
        MessageDB.insertOrUpdate(db, m);
        ReplyDB.insertOrUpdate(db, m.getReplies().get(0));
        assertEquals(12, MessageDB.getCount(db));
        assertEquals(12, ReplyDB.getCount(db));

        // User "2" owns the odd ids; up to the fifth day that is 1, 3 and 5, newest first.
        List<Message> upToFifth = page("2", "2024-05-05", 0).getRecords();
        assertEquals(3, upToFifth.size());
        assertEquals("日志5", upToFifth.get(0).getContent());
    }

    @Test
    public void notifiesStoreUpdateAndDelete() throws Exception {
        for (String time : new String[]{"08:30", "17:45"}) {
            Notify n = new Notify();
            // Id -1 makes insertOrUpdate add a new row instead of updating one.
            n.setId(-1);
            n.setTime(time);
            n.setContent("提醒" + time);
            n.setDate("1,2,3,4,5");
            n.setRepeat(1);
            NotifyDB.insertOrUpdate(db, n);
        }
        List<Notify> all = NotifyDB.getAll(db);
        // getAll returns the later time first, so index 1 is the 08:30 reminder.
        assertEquals("17:45", all.get(0).getTime());
        Notify n = all.get(1);
        n.setContent("早会");
        NotifyDB.insertOrUpdate(db, n);
        // Saving the read-back reminder updates it in place, as getById shows.
        assertEquals("早会", NotifyDB.getById(db, n.getId()).getContent());
        NotifyDB.delete(db, n.getId());
        assertNull(NotifyDB.getById(db, n.getId()));
        assertEquals(1, NotifyDB.getAll(db).size());
    }
}
