package com.callevex.driftbottle;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import app.session.SessionManager;

import driftserver.DriftServer;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The steps the tests share: the server stand-in on free loopback ports, the settings pointing
 * at it, the app's start from its launcher to the island, and a second user speaking the hall's
 * protocol over a raw WebSocket.
 */
public class AppRun {
    public static DriftServer server = null;
    // The screen last brought up, held as the system holds the screen it shows: ActivityHolder
    // holds it only weakly, and a test that drops it would let it be collected.
    public static Activity shown = null;

    /**
     * Starts the server and writes the "settings" preferences LoginActivity reads.
     */
    public static DriftServer startServer() throws Exception {
        server = DriftServer.start(0, 0);
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit()
                .putString("login_url", server.getLoginUrl())
                .putString("oss_credentials_url", server.getStsUrl())
                .putString("oss_endpoint", server.getEndpoint())
                .putString("media_base", server.getMediaBase())
                .putString("wechat_token_url", server.getWechatTokenUrl())
                .commit();
        return server;
    }

    /**
     * Closes the app as a process end would: the keepAlive timer and the socket.
     */
    public static void closeApp() {
        if (LoginActivity.keepAliveTimer != null) {
            LoginActivity.keepAliveTimer.cancel();
            LoginActivity.keepAliveTimer = null;
        }
        SessionManager.getInstance().close();
    }

    /**
     * Closes the app and stops the server, then runs what the last replies posted to the main
     * looper while the app is still up.
     */
    public static void stop() {
        closeApp();
        if (server != null) {
            server.stop();
            server = null;
        }
        shadowOf(Looper.getMainLooper()).idle();
        shown = null;
    }

    /**
     * The server's record of the app's user.
     */
    public static driftserver.Store.User me() {
        return server.store.users.get(app.base.AppManager.getInstance().getCurrentUser().getUid());
    }

    /**
     * Runs the main looper, and waits a little for the other threads, until done says so or
     * ten seconds pass.
     */
    public static boolean idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /**
     * The next activity the app started, built and brought up; it must be of the given class.
     */
    public static <T extends Activity> T follow(Class<T> cls) throws InterruptedException {
        Intent[] next = new Intent[1];
        assertTrue("no " + cls.getSimpleName() + " started", idleUntil(() ->
                (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null));
        assertEquals(cls.getName(), next[0].getComponent().getClassName());
        controller = Robolectric.buildActivity(cls, next[0]).setup();
        T activity = cls.cast(controller.get());
        shown = activity;
        return activity;
    }

    static ActivityController<? extends Activity> controller;

    /**
     * The activity last followed, rebuilt by the system from its saved state, as after a turn of
     * the screen.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T recreate() throws InterruptedException {
        controller.recreate();
        shown = controller.get();
        idleUntil(() -> true);
        return (T) shown;
    }

    /**
     * From the launcher through the login to the island screen.
     */
    public static IslandActivity launch() throws InterruptedException {
        Robolectric.buildActivity(SplashActiviy.class).setup();
        follow(LoginActivity.class);
        return follow(IslandActivity.class);
    }

    /**
     * Draws the activity's window into a PNG (needs @GraphicsMode(NATIVE) on the test).
     */
    public static void shot(Activity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * A second user: a new guest logged in over HTTP and into the hall, as the app does it.
     */
    public static class User extends WebSocketClient {
        public LinkedBlockingQueue<JSONObject> replies = new LinkedBlockingQueue<>();
        public JSONObject login;

        public User(JSONObject login) throws Exception {
            super(new URI("ws://" + login.getString("hall")));
            this.login = login;
        }

        public static User guest() throws Exception {
            return login("uuidlogin", new JSONObject().put("uuid", UUID.randomUUID().toString()).put("channel", "yybao")
                    .put("version_code", 1).put("version_name", "1.0"));
        }

        /**
         * A user logged in over HTTP by this login head (the service account: logintel with
         * KefuHeads.TEL) and into the hall.
         */
        public static User login(String head, JSONObject data) throws Exception {
            HttpURLConnection conn = (HttpURLConnection) new URL(server.getLoginUrl()).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(("msgdata=" + message(head, data)).getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = conn.getInputStream()) {
                JSONObject reply = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                User user = new User(new JSONObject(reply.getString("data")));
                assertTrue(user.connectBlocking(5, TimeUnit.SECONDS));
                user.send("loginhall", new JSONObject().put("token", user.login.getString("token"))
                        .put("uid", user.getUid()).put("newbottleid", 0));
                user.await("loginhall");
                return user;
            }
        }

        public static String message(String head, JSONObject data) throws Exception {
            return new JSONObject().put("head", head).put("data", data.toString())
                    .put("msgsign", new JSONObject().put("encode", 0)).toString();
        }

        public long getUid() throws Exception {
            return login.getLong("uid");
        }

        public void send(String head, JSONObject data) throws Exception {
            send(message(head, data));
        }

        /**
         * The data of the next reply or push under head (others are passed over); errcode 0.
         */
        public JSONObject await(String head) throws Exception {
            while (true) {
                JSONObject reply = replies.poll(10, TimeUnit.SECONDS);
                assertNotNull("no " + head, reply);
                if (reply.getString("head").equals(head)) {
                    assertEquals(reply.toString(), 0, reply.getInt("errcode"));
                    String data = reply.getString("data");
                    return data.startsWith("{") ? new JSONObject(data) : new JSONObject();
                }
            }
        }

        @Override
        public void onMessage(ByteBuffer bytes) {
            try {
                replies.add(new JSONObject(StandardCharsets.UTF_8.decode(bytes).toString()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onMessage(String text) {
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
