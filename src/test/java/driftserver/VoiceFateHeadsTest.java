/*
 * Exercises the voice fate and payment heads through a DriftServerTest instance, used only for its
 * login, hallLogin and Client helpers. Its server field is set here because JUnit runs that
 * class's @Before only for its own tests. upload writes objects straight into the server's store,
 * so the media keys named in the publish and follow heads already exist. Replies are taken with
 * Client.await when errcode must be 0, and with next when a refusal is expected. Both discard
 * replies under other heads, so each test must await replies and pushes in the order they arrive
 * on each client.
 */
package driftserver;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The voice fate, its chat and billing, spoken to as the app speaks (DriftServerTest's clients):
 * A sings, B listens, loves and sings along, and both talk in the voice fate chat.
 */
public class VoiceFateHeadsTest {
    /**
     * Created directly rather than by JUnit, so only its helper methods and its server field are
     * used.
     */
    public DriftServerTest base = new DriftServerTest();

    @Before
    public void setUp() throws Exception {
        base.server = DriftServer.start(0, 0);
    }

    @After
    public void tearDown() {
        base.server.stop();
    }

    @Test
    public void voiceSungByOneIsLovedAndFollowedByAnother() throws Exception {
        JSONObject a = new JSONObject(base.login("uuidlogin", new JSONObject().put("uuid", "vf-a"), "loginYK").getString("data"));
        JSONObject b = new JSONObject(base.login("uuidlogin", new JSONObject().put("uuid", "vf-b"), "loginYK").getString("data"));
        long uidA = a.getLong("uid");
        long uidB = b.getLong("uid");
        DriftServerTest.Client ca = base.hallLogin(a);
        DriftServerTest.Client cb = base.hallLogin(b);
        // Two voice files and one background picture are placed before any head refers to them.
        upload("driftbottle/voice/a.wav");
        upload("driftbottle/voice/b.wav");
        upload("driftbottle/voicefate_bg_picture/a.jpg");

        // maxid 0 asks for the first page of songs.
        ca.send("getsonglist", new JSONObject().put("maxid", 0));
        JSONArray songs = new JSONArray(ca.await("getsonglist").getString("data"));
        assertTrue(songs.length() > 0);
        long songId = songs.getJSONObject(0).getLong("id");
        // Asking again with the last id of that page returns an empty data string, so the whole
        // list fits in one page.
        ca.send("getsonglist", new JSONObject().put("maxid", songs.getJSONObject(songs.length() - 1).getLong("id")));
        assertEquals("", ca.await("getsonglist").getString("data"));

        // voice_sec is 12 here and 9 in the follow below, which keeps the two voices apart when
        // width is checked on the push.
        ca.send("publishvoicefate", new JSONObject().put("voice_url", "driftbottle/voice/a.wav").put("song_id", songId)
                .put("voice_sec", 12).put("clientid", uidA + "_1").put("pic_url", "driftbottle/voicefate_bg_picture/a.jpg")
                .put("pic_type", 1));
        JSONObject published = new JSONObject(ca.await("publishvoicefate").getString("data"));
        assertEquals(uidA + "_1", published.getString("clientid"));
        long fateId = published.getLong("id");

        ca.send("getpicbgdata", new JSONObject());
        JSONObject bg = new JSONArray(ca.await("getpicbgdata").getString("data")).getJSONObject(0);
        // The stored key comes back prefixed with getObjectBase, the same prefix checked later on
        // part1_voice_url.
        assertEquals(base.server.getObjectBase() + "driftbottle/voicefate_bg_picture/a.jpg", bg.getString("picurl"));

        ca.send("getuserinfo", new JSONObject().put("uid", uidA));
        // Publishing uses up one of A's daily voice publications.
        assertEquals(Store.PUBLISH_VOICE_PER_DAY - 1, new JSONObject(ca.await("getuserinfo").getString("data")).getInt("publish_voice_count"));

        // B hears A's voice, and nothing of his own.
        cb.send("getvoicefate", new JSONObject());
        // Only the first entry is checked: it must be A's fate, with the voice key turned into a
        // full URL.
        JSONObject fate = new JSONArray(cb.await("getvoicefate").getString("data")).getJSONObject(0);
        assertEquals(fateId, fate.getLong("id"));
        assertEquals(uidA, fate.getLong("part1_uid"));
        assertEquals(base.server.getObjectBase() + "driftbottle/voice/a.wav", fate.getString("part1_voice_url"));
        ca.send("getvoicefate", new JSONObject());
        // A's own fate is not offered back to him, so his request returns an empty data string.
        assertEquals("", ca.await("getvoicefate").getString("data"));

        cb.send("hitlovevoicefate", new JSONObject().put("voice_fate_id", fateId));
        // B's love reaches A as a push naming B and the fate, and its id is the record
        // getoldloverecordvf must list.
        JSONObject love = new JSONObject(ca.await("notifyhitlovevoicefate").getString("data"));
        assertEquals(uidB, love.getLong("uid"));
        assertEquals(fateId, love.getLong("voice_fate_id"));
        // With lasttime set to the current time, the first record listed must be the love that was
        // just pushed.
        ca.send("getoldloverecordvf", new JSONObject().put("uid", uidA).put("lasttime", System.currentTimeMillis()));
        assertEquals(love.getLong("id"), new JSONArray(ca.await("getoldloverecordvf").getString("data")).getJSONObject(0).getLong("id"));

        // B sings along: a voice fate chat with both voices; A gets B's voice.
        cb.send("followvoicefate", new JSONObject().put("voice_fate_id", fateId).put("voice_url", "driftbottle/voice/b.wav")
                .put("voice_sec", 9).put("clientid", uidB + "_2"));
        JSONObject followed = new JSONObject(cb.await("followvoicefate").getString("data"));
        // The follow reply returns the sent clientid as clientmsgid, and carries the new chat's id
        // and the message id.
        assertEquals(uidB + "_2", followed.getString("clientmsgid"));
        long chatId = followed.getLong("chatid");
        JSONObject pushed = new JSONObject(ca.await("notifyfollowvoicefate").getString("data"));
        assertEquals(followed.getLong("msgid"), pushed.getLong("id"));
        assertEquals(uidB, pushed.getLong("uid"));
        // msgtype 2 comes with width equal to the voice_sec that B sent, 9 here.
        assertEquals(2, pushed.getInt("msgtype"));
        assertEquals(9, pushed.getInt("width"));

        ca.send("getchatinfovoicefate", new JSONObject().put("chatid", chatId));
        JSONObject session = new JSONObject(ca.await("getchatinfovoicefate").getString("data"));
        assertEquals(uidB, session.getLong("touid"));
        // unread_count is 1 for A even though the chat holds two voices, as the next request
        // shows.
        assertEquals(1, session.getInt("unread_count"));
        assertEquals(fateId, session.getLong("voice_fate_id"));
        // records arrives as a JSON string inside data and lists B's following voice before A's
        // original one; hasdata is false once both are returned.
        ca.send("getoldchatvoicefate", new JSONObject().put("chatid", chatId).put("oldmsgid", 0));
        JSONObject old = new JSONObject(ca.await("getoldchatvoicefate").getString("data"));
        JSONArray records = new JSONArray(old.getString("records"));
        assertEquals(2, records.length());
        assertEquals(uidB, records.getJSONObject(0).getLong("uid"));
        assertEquals(uidA, records.getJSONObject(1).getLong("uid"));
        assertFalse(old.getBoolean("hasdata"));

        // A writes; B gets it and withdraws nothing of A's, then blocks A, whose next message fails.
        ca.send("chatvoicefate", new JSONObject().put("chatid", chatId).put("voice_fate_id", fateId).put("touid", uidB)
                .put("clientmsgid", "m1").put("type", 0).put("content", "你唱得真好"));
        long msgId = new JSONObject(ca.await("chatvoicefate").getString("data")).getLong("msgid");
        // B gets A's text under notifyfollowvoicefate, the same push head used for the followed
        // voice.
        JSONObject message = new JSONObject(cb.await("notifyfollowvoicefate").getString("data"));
        assertEquals("你唱得真好", message.getString("msg"));
        // Withdrawing the message A just sent is pushed to B along with its msgid.
        ca.send("chatvoicefatewidthdraw", new JSONObject().put("chatid", chatId).put("msgid", msgId));
        assertEquals(msgId, new JSONObject(cb.await("notifychatvoicefatedraw").getString("data")).getLong("msgid"));
        // B blocks A in this chat, and the code in the reply must be 0.
        cb.send("chatvoicefatesetblack", new JSONObject().put("chatid", chatId).put("touid", uidA));
        assertEquals(0, new JSONObject(cb.await("chatvoicefatesetblack").getString("data")).getInt("code"));
        ca.send("chatvoicefate", new JSONObject().put("chatid", chatId).put("voice_fate_id", fateId).put("touid", uidB)
                .put("clientmsgid", "m2").put("type", 0).put("content", "在吗"));
        // next is used here because this reply carries errcode 600, which await would reject; its
        // data still echoes clientmsgid m2.
        JSONObject refused = next(ca, "chatvoicefate");
        assertEquals(600, refused.getInt("errcode"));
        assertEquals("m2", new JSONObject(refused.getString("data")).getString("clientmsgid"));

        // A's next hall login brings his voice fate chats.
        ca.close();
        // Reconnecting with the same login pushes checkmychatv4msg, whose first entry must be the
        // voice fate chat made above.
        DriftServerTest.Client ca2 = base.hallLogin(a);
        JSONArray sessions = new JSONArray(ca2.await("checkmychatv4msg").getString("data"));
        assertEquals(chatId, sessions.getJSONObject(0).getLong("id"));
        ca2.close();
        cb.close();
    }

    @Test
    public void ordersAreMadeAndNeverPaid() throws Exception {
        JSONObject a = new JSONObject(base.login("uuidlogin", new JSONObject().put("uuid", "pay-a"), "loginYK").getString("data"));
        DriftServerTest.Client ca = base.hallLogin(a);
        // A total of 68 for month 1 is accepted, and only the shape of order_info is checked: its
        // method parameter and a sign.
        ca.send("payalipay", new JSONObject().put("total", 68).put("month", 1));
        String orderInfo = new JSONObject(ca.await("payalipay").getString("data")).getString("order_info");
        assertTrue(orderInfo.contains("method=alipay.trade.app.pay"));
        assertTrue(orderInfo.contains("&sign="));
        ca.send("paywechat", new JSONObject().put("total", 9800).put("month", 2));
        JSONObject req = new JSONObject(ca.await("paywechat").getString("data"));
        // All six fields of the returned payment request must be non-empty strings.
        for (String key : new String[]{"prepayId", "partnerId", "timeStamp", "nonceStr", "package", "sign"}) {
            assertTrue(req.getString(key).length() > 0);
        }
        // The same month with a total of 1 is refused with errcode 1, so it is read with next,
        // since await would fail on it.
        ca.send("paywechat", new JSONObject().put("total", 1).put("month", 2));
        assertEquals(1, next(ca, "paywechat").getInt("errcode"));
        ca.send("getgoshopmarket", new JSONObject().put("channel", "yybao"));
        assertTrue(ca.await("getgoshopmarket").getString("data").length() > 0);
        // No reply to clickgoshopmarket is awaited; if one arrives, the next await skips it.
        ca.send("clickgoshopmarket", new JSONObject().put("type", 0).put("channel", "yybao"));
        ca.send("getgoshopmarket", new JSONObject().put("channel", "yybao"));
        // After the click, the same request returns an empty data string.
        assertEquals("", ca.await("getgoshopmarket").getString("data"));
        // Nothing is ever paid.
        JSONObject r;
        // Drains whatever is left with half-second polls and fails if any reply is a paysucceed
        // push.
        while ((r = ca.replies.poll(500, TimeUnit.MILLISECONDS)) != null) {
            assertFalse(r.getString("head").equals("paysucceed"));
        }
        ca.close();
    }

    public void upload(String key) {
        // Locks the store instance while writing both maps, so a key's bytes and type are put
        // together with respect to other code that locks the same store.
        synchronized (base.server.store) {
            // Only the key matters to these tests, and the bytes are never read back here.
            base.server.store.objects.put(key, new byte[]{1, 2, 3});
            base.server.store.objectTypes.put(key, "application/octet-stream");
        }
    }

    /**
     * The next reply under head, whatever its errcode.
     */
    public static JSONObject next(DriftServerTest.Client c, String head) throws Exception {
        // Same loop as Client.await but without the errcode check; replies under other heads are
        // still discarded.
        while (true) {
            JSONObject reply = c.replies.poll(5, TimeUnit.SECONDS);
            assertNotNull("no reply " + head, reply);
            if (reply.getString("head").equals(head)) {
                return reply;
            }
        }
    }
}
