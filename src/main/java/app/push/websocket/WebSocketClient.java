package app.push.websocket;

import android.util.Log;

import app.base.ActivityHolder;
import app.base.MessageDispatcher;
import app.session.SessionManager;
import app.session.login.ServerLoginApi;
import app.storage.ToastUtil;

import f.a0;
import f.c0;
import f.e0;
import f.i0;
import f.j0;

import g.i;

import java.util.concurrent.TimeUnit;

public class WebSocketClient {
    public i0 webSocket = null;
    public String url = null;

    public String tag = null;
    public long time = 0;

    //1:创建连接中 2:正常运行 3:断开连接
    public int state = 0;

    /**
     * State becomes 1 before connect() runs. The t and ot values are kept so the login sent after
     * opening uses them.
     */
    public WebSocketClient(String url, SessionManager sessionManager, long t, String ot) {
        this.url = url;
        this.time = t;
        this.tag = ot;
        this.state = 1;
        connect();
    }

    /**
     * Returns false only in state 3, after telling the activity. State 1 also returns true, so a
     * connection still opening counts as alive.
     */
    public boolean checkConnection() {
        if (state == 3) {
            ActivityHolder.getInstance().getActivity().onDisconnected(1);
            return false;
        }
        if (state == 2) {
            ActivityHolder.getInstance().getActivity().onConnected();
        }
        return true;
    }

    /**
     * Only the reference is cleared here. state changes only in listener callbacks.
     */
    public void close() {
        if (webSocket != null) {
            webSocket.a(1000, "pause");
            webSocket = null;
        }
    }

    /**
     * Does nothing until a callback has set state 3. Then it drops the socket and starts a token
     * login.
     */
    public void release() {
        if (state < 3) {
            return;
        }
        webSocket = null;
        ServerLoginApi.tryTokenLogin();
    }

    /**
     * webSocket is assigned only once the connection opens, so text sent before then is silently
     * dropped.
     */
    public void send(String text) {
        if (webSocket == null) {
            return;
        }
        webSocket.b(text);
    }

    public final j0 createListener(final long t, final String ot) {
        return new j0() {
            @Override
            public void a(i0 webSocket, int code, String reason) {
                WebSocketClient.this.state = 3;
                super.a(webSocket, code, reason);
                Log.e("JWebSocketClient", "onClosed()");
            }

            @Override
            public void b(i0 webSocket, int code, String reason) {
                WebSocketClient.this.state = 3;
                super.b(webSocket, code, reason);
                Log.e("JWebSocketClient", "onClosing()");
            }

            @Override
            public void c(i0 webSocket, Throwable t, e0 response) {
                WebSocketClient.this.state = 3;
                super.c(webSocket, t, response);
                Log.e("JWebSocketClient", "onFailure()");
            }

            @Override
            public void d(i0 webSocket, String text) {
                WebSocketClient.this.state = 2;
                super.d(webSocket, text);
                Log.e("JWebSocketClient", "onMessage() String");
            }

            @Override
            public void e(i0 webSocket, i bytes) {
                // Any binary frame marks the connection as running before its bytes are dispatched
                // as a JSON string.
                WebSocketClient.this.state = 2;
                super.e(webSocket, bytes);
                Log.e("JWebSocketClient", "onMessage() ByteString:" + ToastUtil.bytesToString(bytes.a()));

                String jsonString = ToastUtil.bytesToString(bytes.a());
                MessageDispatcher.getInstance().dispatchMessage(jsonString);
            }

            @Override
            public void f(i0 webSocket, e0 response) {
                super.f(webSocket, response);
                Log.e("JWebSocketClient", "onOpen()");
                // The socket is stored and state set to 2 before the login goes out, so send()
                // during login already works.
                WebSocketClient.this.webSocket = webSocket;
                WebSocketClient.this.state = 2;
                SessionManager.getInstance().sendLogin(t, ot);
            }
        };
    }

    /**
     * Each call builds a new client with limits of 5, 5 and 10 seconds and opens a new connection.
     */
    public final void connect() {
        a0.a_2 builder = new a0.a_2();
        builder.R(5, TimeUnit.SECONDS);
        builder.P(5, TimeUnit.SECONDS);
        builder.c(10, TimeUnit.SECONDS);
        a0 client = builder.a();

        c0.a_2 requestBuilder = new c0.a_2();
        requestBuilder.j(url);
        client.A(requestBuilder.b(), createListener(time, tag));
    }
}
