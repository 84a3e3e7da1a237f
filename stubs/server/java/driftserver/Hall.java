/*
 * Stand-in for the app's server, which cannot be had (the README names it): a small working
 * replacement that runs in memory. This is its hall, the WebSocket the app talks to after the
 * HTTP login.
 */
package driftserver;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

/**
 * The app sends text frames {head, data: ToastUtil.encrypt(json), msgsign: {encode}}; each head
 * goes to the handler registered for it. Replies and pushes go back as binary frames
 * {head, errcode, data: encrypt(json)}, since the app's WebSocketClient drops text frames.
 * errcode 0 is success; on any other errcode the app shows data as a toast, unless its
 * dispatcher handles that head's failure itself.
 */
public class Hall extends WebSocketServer {
    public interface Handler {
        void handle(Conn c, JSONObject data) throws Exception;
    }

    /**
     * One app socket: uid is 0 until loginhall succeeds.
     */
    public static class Conn {
        public Hall hall;
        public WebSocket ws;
        public long uid = 0;

        public Conn(Hall hall, WebSocket ws) {
            this.hall = hall;
            this.ws = ws;
        }

        public Store.User user() {
            return hall.store.users.get(uid);
        }

        public void reply(String head, Object data) {
            reply(head, 0, data);
        }

        /**
         * data is a JSONObject, a JSONArray or a String (the error text, "" or "null").
         */
        public void reply(String head, int errcode, Object data) {
            hall.send(ws, head, errcode, data);
        }
    }

    public Store store;
    public Map<String, Handler> handlers = new HashMap<>();
    // The logged-in sockets by uid: the target of push.
    public Map<Long, Conn> online = new HashMap<>();
    public CountDownLatch started = new CountDownLatch(1);
    // The voice fate group's state (VoiceFateHeads.register), which has no place in Store.
    public VoiceFateHeads.State voiceFates = null;
    public Timer flusher = new Timer("hall-flush", true);
    // The billing group's state (PayHeads.register): the orders, never paid.
    public PayHeads.State pay = null;

    public Hall(Store store, int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        this.store = store;
        setReuseAddr(true);
    }

    public void register(String head, Handler handler) {
        handlers.put(head, handler);
    }

    /**
     * Sends to another user's socket; does nothing while that user is offline.
     */
    public void push(long uid, String head, JSONObject data) {
        Conn c = online.get(uid);
        if (c != null) {
            c.reply(head, data);
        }
    }

    public void send(WebSocket ws, String head, int errcode, Object data) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("head", head);
            obj.put("errcode", errcode);
            obj.put("data", encrypt(data.toString()));
            if (ws.isOpen()) {
                ws.send(obj.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The inverse of the app's ToastUtil.decrypt and encrypt, which hand the text back as it is
     * (msgsign.encode 0).
     */
    public static String encrypt(String data) {
        return data;
    }

    public static String decrypt(String data) {
        return data;
    }

    public void dispatch(Conn c, String text) {
        String head = "";
        try {
            JSONObject msg = new JSONObject(text);
            head = msg.getString("head");
            String dataText = decrypt(msg.optString("data"));
            JSONObject data = dataText.startsWith("{") ? new JSONObject(dataText) : new JSONObject();
            Handler handler = handlers.get(head);
            if (handler == null) {
                System.err.println("driftserver: no handler for head " + head + " " + dataText);
                return;
            }
            synchronized (store) {
                if (c.uid == 0 && !head.equals("loginhall")) {
                    c.reply(head, 1, "请先登录");
                    return;
                }
                handler.handle(c, data);
            }
        } catch (Exception e) {
            e.printStackTrace();
            c.reply(head, 1, "服务器错误");
        }
    }

    @Override
    public void onOpen(WebSocket ws, ClientHandshake handshake) {
        ws.setAttachment(new Conn(this, ws));
    }

    @Override
    public void onMessage(WebSocket ws, String text) {
        dispatch(ws.getAttachment(), text);
    }

    @Override
    public void onMessage(WebSocket ws, ByteBuffer bytes) {
        dispatch(ws.getAttachment(), StandardCharsets.UTF_8.decode(bytes).toString());
    }

    @Override
    public void onClose(WebSocket ws, int code, String reason, boolean remote) {
        Conn c = ws.getAttachment();
        synchronized (store) {
            if (c != null && online.get(c.uid) == c) {
                online.remove(c.uid);
            }
        }
    }

    @Override
    public void onError(WebSocket ws, Exception e) {
        e.printStackTrace();
    }

    @Override
    public void onStart() {
        // The library's selector thread, once it has written out a socket's queue, sets the socket
        // back to read only; a reply queued by a handler in that moment then waits for the next
        // one. A look every 50 ms asks again for any socket that still holds data.
        flusher.schedule(new TimerTask() {
            @Override
            public void run() {
                for (WebSocket ws : getConnections()) {
                    try {
                        if (ws.hasBufferedData()) {
                            onWriteDemand(ws);
                        }
                    } catch (RuntimeException e) {
                        // A socket closing meanwhile; the next look passes it by.
                    }
                }
            }
        }, 50, 50);
        started.countDown();
    }

    @Override
    public void stop(int timeout) throws InterruptedException {
        flusher.cancel();
        super.stop(timeout);
    }
}
