/*
 * Stand-in for the app's server, which cannot be had (the README names it): a small working
 * replacement that runs in memory. This is its object store, in place of the OSS bucket the
 * app uploads pictures and voices to with the Aliyun OSS SDK, and the credentials service the
 * SDK asks first (GET /sts).
 */
package driftserver;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * The SDK (2.9.5) is given the credentials URL (OSSAuthCredentialsProvider) and the endpoint
 * http://127.0.0.1:<port>. For an IP endpoint it leaves the bucket out and puts to
 * //<key>, with the Host header from ClientConfiguration.setIpWithHeader (without it the SDK
 * fails before sending) and x-oss-security-token from the credentials. /<key> and
 * /<bucket>/<key> are taken as well, and GET of any of them returns the object, so
 * http://127.0.0.1:<port>/knowlegeimage/<key> is the URL of an upload.
 */
public class Oss {

    /**
     * GET /sts: the JSON OSSAuthCredentialsProvider reads. The security token is then the key
     * for uploads; the signature is not checked.
     */
    public static class Sts implements Http.Handler {
        public Store store;

        public Sts(Store store) {
            this.store = store;
        }

        @Override
        public void handle(Http.Exchange ex) throws Exception {
            String token;
            synchronized (store) {
                token = store.newToken();
                store.stsTokens.add(token);
            }
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
            JSONObject o = new JSONObject();
            o.put("StatusCode", 200);
            o.put("AccessKeyId", "STS.driftserver");
            o.put("AccessKeySecret", store.newToken());
            o.put("SecurityToken", token);
            o.put("Expiration", fmt.format(new Date(System.currentTimeMillis() + 3600 * 1000L)));
            ex.send(200, "application/json", o.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * PUT and GET of objects, at / (the contexts /login, /sts and /media/ are taken first).
     */
    public static class Objects implements Http.Handler {
        public Store store;

        public Objects(Store store) {
            this.store = store;
        }

        @Override
        public void handle(Http.Exchange ex) throws Exception {
            String key = ex.path.replaceFirst("^/+", "");
            if (key.startsWith(Store.BUCKET + "/")) {
                key = key.substring(Store.BUCKET.length() + 1);
            }
            if (ex.method.equals("PUT")) {
                String token = ex.header("x-oss-security-token");
                synchronized (store) {
                    if (token == null || !store.stsTokens.contains(token)) {
                        sendError(ex, 403, "InvalidAccessKeyId", "The security token is not one this server gave.");
                        return;
                    }
                    String type = ex.header("Content-Type");
                    store.objects.put(key, ex.body);
                    store.objectTypes.put(key, type == null ? "application/octet-stream" : type);
                }
                ex.responseHeaders.put("ETag", "\"" + md5(ex.body) + "\"");
                ex.responseHeaders.put("x-oss-request-id", Long.toHexString(System.nanoTime()));
                ex.send(200, "application/xml", new byte[0]);
            } else if (ex.method.equals("GET")) {
                byte[] bytes;
                String type;
                synchronized (store) {
                    bytes = store.objects.get(key);
                    type = store.objectTypes.get(key);
                }
                if (bytes == null) {
                    sendError(ex, 404, "NoSuchKey", "The specified key does not exist.");
                    return;
                }
                ex.send(200, type, bytes);
            } else {
                sendError(ex, 405, "MethodNotAllowed", "The specified method is not allowed.");
            }
        }
    }

    /**
     * An OSS error body, as the SDK parses it into a ServiceException.
     */
    public static void sendError(Http.Exchange ex, int status, String code, String message) {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>"
                + message + "</Message><RequestId>" + Long.toHexString(System.nanoTime())
                + "</RequestId><HostId>127.0.0.1</HostId></Error>";
        ex.responseHeaders.put("x-oss-request-id", Long.toHexString(System.nanoTime()));
        ex.send(status, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
    }

    public static String md5(byte[] bytes) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }
}
