/*
 * Runs a DriftServer for each test and drives it the way the app does. login posts a form to the
 * login URL and unpacks the JSON reply. hallLogin opens a Client on the hall address that login
 * returned and sends loginhall with the token, and the tests then exchange heads through
 * Client.send and Client.await. Each reply carries its payload in data as a JSON string, so
 * callers parse it a second time, and an empty string means nothing was found. Client queues every
 * binary frame, and await consumes that queue in arrival order, so a reply skipped while waiting
 * for another head can never be awaited later.
 */
package driftserver;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The server stand-in on free loopback ports, spoken to as the app speaks: the HTTP login, then
 * the hall over raw WebSocket clients.
 */
public class DriftServerTest {
    /**
     * Public and set outside the constructor, so VoiceFateHeadsTest can point this instance at its
     * own server and reuse login and hallLogin.
     */
    public DriftServer server;

    @Before
    public void setUp() throws Exception {
        // Both ports are passed as 0, and the tests never assume port numbers: they read
        // getLoginUrl and getHallPort back from the running server.
        server = DriftServer.start(0, 0);
    }

    @After
    public void tearDown() {
        // Stops the server after each test, so every test starts against a freshly started one.
        server.stop();
    }

    @Test
    public void bottleThrownByOneIsPickedByAnother() throws Exception {
        // Distinct uuids give two guest accounts, and loginYK is the head the server answers
        // uuidlogin with.
        JSONObject a = new JSONObject(login("uuidlogin", new JSONObject().put("uuid", "guest-a"), "loginYK").getString("data"));
        JSONObject b = new JSONObject(login("uuidlogin", new JSONObject().put("uuid", "guest-b"), "loginYK").getString("data"));
        assertNotEquals(a.getLong("uid"), b.getLong("uid"));
        assertEquals("127.0.0.1:" + server.getHallPort(), a.getString("hall"));

        Client ca = hallLogin(a);
        Client cb = hallLogin(b);

        // The reply must echo clientid unchanged; here it is the uid followed by _1.
        ca.send("driftbottle", new JSONObject().put("msg", "hello from A").put("msglen", 12).put("msgtype", 0)
                .put("clientid", a.getLong("uid") + "_1"));
        JSONObject thrown = new JSONObject(ca.await("driftbottle").getString("data"));
        assertEquals(a.getLong("uid") + "_1", thrown.getString("clientid"));

        cb.send("getdriftbottle", new JSONObject());
        JSONObject picked = new JSONObject(cb.await("getdriftbottle").getString("data"));
        // The picked bottle is the one A threw, found by bottleid and carrying A's uid and text.
        assertEquals(thrown.getLong("bottleid"), picked.getLong("bottleid"));
        assertEquals(a.getLong("uid"), picked.getLong("uid"));
        assertEquals("hello from A", picked.getString("msg"));

        // The sea has nothing more for B, and A never picks his own bottle.
        cb.send("getdriftbottle", new JSONObject());
        // An empty sea is answered with an empty data string, not with an error code.
        assertEquals("", cb.await("getdriftbottle").getString("data"));
        ca.send("getdriftbottle", new JSONObject());
        assertEquals("", ca.await("getdriftbottle").getString("data"));

        cb.send("getuserinfo", new JSONObject().put("uid", b.getLong("uid")));
        JSONObject me = new JSONObject(cb.await("getuserinfo").getString("data"));
        // B asked twice, once getting a bottle and once getting nothing, and both count, so
        // PICK_PER_DAY minus 2 picks remain.
        assertEquals(Store.PICK_PER_DAY - 2, me.getInt("pick_count"));
        ca.close();
        cb.close();
    }

    @Test
    public void chatMessageIsPushedToTheOtherUser() throws Exception {
        JSONObject a = new JSONObject(login("uuidlogin", new JSONObject().put("uuid", "guest-d"), "loginYK").getString("data"));
        JSONObject b = new JSONObject(login("uuidlogin", new JSONObject().put("uuid", "guest-e"), "loginYK").getString("data"));
        Client ca = hallLogin(a);
        Client cb = hallLogin(b);

        // The chat is created first, and its chatid is reused in the chat head and checked on B's
        // push.
        ca.send("createchatinfov2", new JSONObject().put("touid", b.getLong("uid")));
        long chatId = new JSONObject(ca.await("createchatinfov2").getString("data")).getLong("chatid");
        ca.send("chat", new JSONObject().put("chatid", chatId).put("touid", b.getLong("uid"))
                .put("clientmsgid", "msg_" + a.getLong("uid") + "_1").put("type", 0).put("content", "hello B"));
        JSONObject sent = new JSONObject(ca.await("chat").getString("data"));

        // B receives the message as a notifychat push without sending anything, and the push's id
        // must equal the msgid in A's own reply.
        JSONObject pushed = new JSONObject(cb.await("notifychat").getString("data"));
        assertEquals("hello B", pushed.getString("msg"));
        assertEquals(a.getLong("uid"), pushed.getLong("uid"));
        assertEquals(chatId, pushed.getLong("chatid"));
        assertEquals(sent.getLong("msgid"), pushed.getLong("id"));
        ca.close();
        cb.close();
    }

    @Test
    public void tokenLoginGivesTheSameAccount() throws Exception {
        JSONObject first = new JSONObject(login("uuidlogin", new JSONObject().put("uuid", "guest-c"), "loginYK").getString("data"));
        // The token from the first login yields the same uid on loginToken, and isnew tells the
        // first login apart from the repeat.
        JSONObject again = new JSONObject(login("loginToken", new JSONObject().put("uid", first.getLong("uid"))
                .put("token", first.getString("token")), "loginToken").getString("data"));
        assertEquals(first.getLong("uid"), again.getLong("uid"));
        assertTrue(first.getBoolean("isnew"));
        assertFalse(again.getBoolean("isnew"));
    }

    /**
     * As ServerLoginApi posts it: msgdata written unencoded.
     */
    public JSONObject login(String head, JSONObject data, String replyHead) throws Exception {
        // Every login gets the same channel and version fields added to the caller's data before
        // it is serialized.
        data.put("channel", "yybao").put("version_code", 1).put("version_name", "1.0");
        // data is nested as a string, and encode 0 in msgsign marks it as not encoded.
        JSONObject msg = new JSONObject().put("head", head).put("data", data.toString())
                .put("msgsign", new JSONObject().put("encode", 0));
        HttpURLConnection conn = (HttpURLConnection) new URL(server.getLoginUrl()).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(("msgdata=" + msg).getBytes(StandardCharsets.UTF_8));
        }
        byte[] bytes;
        try (InputStream in = conn.getInputStream()) {
            bytes = in.readAllBytes();
        }
        // Replies must stay under 4096 bytes.
        assertTrue(bytes.length < 4096);
        JSONObject reply = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        // errcode 0 and the expected reply head are checked here, so callers only have to unpack
        // data.
        assertEquals(0, reply.getInt("errcode"));
        assertEquals(replyHead, reply.getString("head"));
        return reply;
    }

    public Client hallLogin(JSONObject login) throws Exception {
        Client c = new Client(new URI("ws://" + login.getString("hall")));
        // connectBlocking waits up to five seconds for the handshake, and false fails the test
        // before anything is sent.
        assertTrue(c.connectBlocking(5, TimeUnit.SECONDS));
        // newbottleid 0 is sent with the token and uid, and the uid in the reply must match the
        // one from login.
        c.send("loginhall", new JSONObject().put("token", login.getString("token"))
                .put("uid", login.getLong("uid")).put("newbottleid", 0));
        JSONObject user = new JSONObject(c.await("loginhall").getString("data"));
        assertEquals(login.getLong("uid"), user.getLong("uid"));
        return c;
    }

    /**
     * Sends {head, data, msgsign} as text and takes the replies, which must come as binary
     * frames (the app drops text frames).
     */
    public static class Client extends WebSocketClient {
        /**
         * Filled by onMessage on the WebSocket client's thread and drained by await or next on the
         * test thread, hence a blocking queue.
         */
        public LinkedBlockingQueue<JSONObject> replies = new LinkedBlockingQueue<>();

        public Client(URI uri) {
            super(uri);
        }

        /**
         * Uses the same envelope as login, with data as a nested string and encode 0, sent as a
         * text frame.
         */
        public void send(String head, JSONObject data) throws Exception {
            send(new JSONObject().put("head", head).put("data", data.toString())
                    .put("msgsign", new JSONObject().put("encode", 0)).toString());
        }

        /**
         * The next reply under head, with errcode 0; other heads are passed over.
         */
        public JSONObject await(String head) throws Exception {
            while (true) {
                // Each poll waits up to five seconds, so the wait starts again after every
                // unrelated reply; a null poll fails the test and names the head.
                JSONObject reply = replies.poll(5, TimeUnit.SECONDS);
                assertNotNull("no reply " + head, reply);
                // Replies under other heads are dropped here, not put back in the queue.
                if (reply.getString("head").equals(head)) {
                    // The whole reply is the assertion message, so a failing errcode shows what
                    // the server sent.
                    assertEquals(reply.toString(), 0, reply.getInt("errcode"));
                    return reply;
                }
            }
        }

        @Override
        public void onMessage(ByteBuffer bytes) {
            try {
                // A frame that is not valid JSON is printed and dropped, so the matching await
                // then fails by timeout.
                replies.add(new JSONObject(StandardCharsets.UTF_8.decode(bytes).toString()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onMessage(String text) {
            // Text frames are logged but not queued, so a reply sent as text makes await time out.
            System.err.println("text frame, which the app drops: " + text);
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
        }

        @Override
        public void onError(Exception e) {
            e.printStackTrace();
        }
    }
}
