/*
 * Stand-in for the app's server, which cannot be had (the README names it): a small working
 * replacement that runs in memory. This is its HTTP side, a small HTTP/1.1 server on loopback,
 * one request per connection. (com.sun.net.httpserver refuses request paths that start with
 * "//", and the OSS SDK 2.9.5 puts to an IP endpoint just so: http://127.0.0.1:<port>//<key>.)
 */
package driftserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Http {
    public interface Handler {
        void handle(Exchange ex) throws Exception;
    }

    /**
     * One request and its response. path is URL-decoded, without the query (query holds it as
     * sent); header names are lower case. The handler calls send once.
     */
    public static class Exchange {
        public String method;
        public String path;
        public String query = "";
        public Map<String, String> headers = new HashMap<>();
        public byte[] body = new byte[0];

        public int status = 200;
        public Map<String, String> responseHeaders = new LinkedHashMap<>();
        public byte[] response = new byte[0];

        public String header(String name) {
            return headers.get(name.toLowerCase());
        }

        public void send(int status, String type, byte[] response) {
            this.status = status;
            responseHeaders.put("Content-Type", type);
            this.response = response;
        }
    }

    public ServerSocket socket;
    public ExecutorService executor = Executors.newCachedThreadPool();
    // Path prefix -> handler; the longest prefix that matches takes the request.
    public Map<String, Handler> contexts = new HashMap<>();

    public Http(int port) throws IOException {
        socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    }

    public void createContext(String prefix, Handler handler) {
        contexts.put(prefix, handler);
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public void start() {
        executor.execute(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket s = socket.accept();
                    executor.execute(() -> serve(s));
                } catch (IOException e) {
                    // closed by stop
                }
            }
        });
    }

    public void stop() {
        try {
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        executor.shutdownNow();
    }

    public void serve(Socket s) {
        try (Socket conn = s) {
            InputStream in = new BufferedInputStream(conn.getInputStream());
            String requestLine = readLine(in);
            if (requestLine.length() == 0) {
                return;
            }
            Exchange ex = new Exchange();
            String[] line = requestLine.split(" ");
            ex.method = line[0];
            String rawPath = line[1];
            if (rawPath.indexOf('?') >= 0) {
                ex.query = rawPath.substring(rawPath.indexOf('?') + 1);
                rawPath = rawPath.substring(0, rawPath.indexOf('?'));
            }
            ex.path = URLDecoder.decode(rawPath.replace("+", "%2B"), "UTF-8");
            for (String h = readLine(in); h.length() > 0; h = readLine(in)) {
                int colon = h.indexOf(':');
                ex.headers.put(h.substring(0, colon).trim().toLowerCase(), h.substring(colon + 1).trim());
            }
            // The body is read only by Content-Length, so a request sent with chunked transfer
            // coding, which HTTP/1.1 servers must accept, gets an empty body here.
            String length = ex.header("Content-Length");
            if (length != null) {
                ex.body = in.readNBytes(Integer.parseInt(length));
            }

            Handler handler = null;
            String best = "";
            for (Map.Entry<String, Handler> e : contexts.entrySet()) {
                if (ex.path.startsWith(e.getKey()) && e.getKey().length() >= best.length()) {
                    best = e.getKey();
                    handler = e.getValue();
                }
            }
            try {
                handler.handle(ex);
            } catch (Exception e) {
                e.printStackTrace();
                ex.send(500, "text/plain", "server error".getBytes(StandardCharsets.UTF_8));
            }

            // Every status other than 200 gets the reason phrase "Error" rather than its standard
            // phrase, such as "Not Found" for 404.
            StringBuilder head = new StringBuilder("HTTP/1.1 " + ex.status + " " + (ex.status == 200 ? "OK" : "Error") + "\r\n");
            for (Map.Entry<String, String> e : ex.responseHeaders.entrySet()) {
                head.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
            }
            head.append("Content-Length: ").append(ex.response.length).append("\r\n");
            head.append("Connection: close\r\n\r\n");
            OutputStream out = conn.getOutputStream();
            out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
            out.write(ex.response);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
    }
}
