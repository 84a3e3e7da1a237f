/*
 * Wraps an OkHttp WebSocket connection to the server and tracks its health in state. The owner
 * constructs it and calls connect, and the listener from createListener drives everything after
 * that. onOpen stores the socket and sends the login with the saved t and ot values, binary frames
 * are decoded to text and handed to MessageDispatcher, and closing or failure set state 3.
 * checkConnection reads state to show or hide the lost-network screen, and release uses it to
 * decide whether to log in again by token.
 */
package app.push.websocket;

import android.util.Log;

import app.base.ActivityHolder;
import app.base.MessageDispatcher;
import app.session.SessionManager;
import app.session.login.ServerLoginApi;
import app.storage.ToastUtil;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import java.util.concurrent.TimeUnit;

public class WebSocketClient {
    /**
     * Set only in onOpen and cleared by close or release; while it is null, send drops text
     * without any error.
     */
    public WebSocket webSocket = null;
    public String url = null;

    public String tag = null;
    public long time = 0;

    //1:创建连接中 2:正常运行 3:断开连接
    public int state = 0;

    /**
     * State becomes 1 here; the owner calls connect() once it holds the client, since the login
     * sent on opening goes through SessionManager's socket. The t and ot values are kept so that
     * login uses them.
     */
    public WebSocketClient(String url, SessionManager sessionManager, long t, String ot) {
        this.url = url;
        this.time = t;
        this.tag = ot;
        this.state = 1;
    }

    /**
     * Returns false only in state 3, after calling showLoseNetFragment(1); state 2 also dismisses
     * that fragment, while states 0 and 1 return true with no UI change.
     */
    public boolean checkConnection() {
        if (state == 3) {
            ActivityHolder.getInstance().getActivity().showLoseNetFragment(1);
            return false;
        }
        if (state == 2) {
            ActivityHolder.getInstance().getActivity().dismissLoseNetFragment();
        }
        return true;
    }

    public void close() {
        if (webSocket != null) {
            // 1000 is the WebSocket normal-closure code; nulling the field afterwards makes later
            // send calls do nothing.
            webSocket.close(1000, "pause");
            webSocket = null;
        }
    }

    public void release() {
        // Does nothing until the connection has ended in state 3; then it drops the socket and
        // starts a token login.
        if (state < 3) {
            return;
        }
        webSocket = null;
        ServerLoginApi.tryTokenLogin();
    }

    public void send(String text) {
        if (webSocket == null) {
            return;
        }
        webSocket.send(text);
    }

    public final WebSocketListener createListener(final long t, final String ot) {
        return new WebSocketListener() {
            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                // Closing, closed and failure all set state 3, which is the value release and
                // checkConnection react to.
                WebSocketClient.this.state = 3;
                super.onClosed(webSocket, code, reason);
                Log.e("JWebSocketClient", "onClosed()");
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                WebSocketClient.this.state = 3;
                super.onClosing(webSocket, code, reason);
                Log.e("JWebSocketClient", "onClosing()");
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                WebSocketClient.this.state = 3;
                super.onFailure(webSocket, t, response);
                Log.e("JWebSocketClient", "onFailure()");
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                // Text frames only refresh state to 2; they are not dispatched.
                WebSocketClient.this.state = 2;
                super.onMessage(webSocket, text);
                Log.e("JWebSocketClient", "onMessage() String");
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                WebSocketClient.this.state = 2;
                super.onMessage(webSocket, bytes);
                Log.e("JWebSocketClient", "onMessage() ByteString:" + ToastUtil.bytesToString(bytes.toByteArray()));

                // The bytes are decoded again here, separately from the log line, and the
                // resulting string is what MessageDispatcher receives.
                String jsonString = ToastUtil.bytesToString(bytes.toByteArray());
                MessageDispatcher.getInstance().dispatchMessage(jsonString);
            }

            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                super.onOpen(webSocket, response);
                Log.e("JWebSocketClient", "onOpen()");
                // The socket is stored and state set to 2 before sendLogin, so send no longer
                // drops text once login starts.
                WebSocketClient.this.webSocket = webSocket;
                WebSocketClient.this.state = 2;
                SessionManager.getInstance().sendLogin(t, ot);
            }
        };
    }

    /**
     * Builds a fresh OkHttpClient on every call, with 5-second read and write timeouts and a
     * 10-second connect timeout; the socket returned by newWebSocket is not kept, and the field is
     * filled only when onOpen fires.
     */
    public final void connect() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.writeTimeout(5, TimeUnit.SECONDS);
        builder.readTimeout(5, TimeUnit.SECONDS);
        builder.connectTimeout(10, TimeUnit.SECONDS);
        OkHttpClient client = builder.build();

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        client.newWebSocket(requestBuilder.build(), createListener(time, tag));
    }
}
