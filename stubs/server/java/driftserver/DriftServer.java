/*
 * Stand-in for the app's server, which cannot be had (the README names it): a small working
 * replacement that runs in memory, on loopback. One HTTP server holds the login, the object
 * store with its credentials service, and the media files; the hall is a WebSocket server
 * beside it.
 */
package driftserver;

import java.util.concurrent.TimeUnit;

/**
 * The app's settings point here (127.0.0.1, the ports of start):
 * login URL http://127.0.0.1:<httpPort>/login, OSS credentials URL (ServerLoginApi.accessKey)
 * http://127.0.0.1:<httpPort>/sts, OSS endpoint http://127.0.0.1:<httpPort>, pictures and voices
 * http://127.0.0.1:<httpPort>/knowlegeimage/<key>, media base http://127.0.0.1:<httpPort>/media/,
 * WeChat's sign-in service (WechatAuth) http://127.0.0.1:<httpPort>/sns/oauth2/access_token.
 * The login hands over the hall, 127.0.0.1:<hallPort>.
 *
 * A group of heads is a class with static void register(Hall hall), called in start.
 */
public class DriftServer {
    public Store store;
    public Hall hall;
    public Http http;

    /**
     * Port 0 takes a free port; the getters tell which.
     */
    public static DriftServer start(int httpPort, int hallPort) throws Exception {
        DriftServer server = new DriftServer();
        server.store = new Store();

        server.hall = new Hall(server.store, hallPort);
        UserHeads.register(server.hall);
        BottleHeads.register(server.hall);
        VoiceFateHeads.register(server.hall);
        ChatBook.register(server.hall);
        FeedHeads.register(server.hall);
        server.hall.start();
        if (!server.hall.started.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("driftserver: the hall did not start on port " + hallPort);
        }

        server.http = new Http(httpPort);
        server.http.createContext("/login", new Login(server.store));
        server.http.createContext("/sts", new Oss.Sts(server.store));
        server.http.createContext("/media/", new Media(server.store));
        server.http.createContext("/sns/oauth2/access_token", new WechatAuth(server.store));
        server.http.createContext("/", new Oss.Objects(server.store));
        server.store.hall = "127.0.0.1:" + server.getHallPort();
        server.store.objectBase = server.getEndpoint() + "/" + Store.BUCKET + "/";
        server.store.mediaBase = server.getMediaBase();
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop();
        try {
            hall.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public int getHttpPort() {
        return http.getPort();
    }

    public int getHallPort() {
        return hall.getPort();
    }

    public String getLoginUrl() {
        return getEndpoint() + "/login";
    }

    public String getStsUrl() {
        return getEndpoint() + "/sts";
    }

    public String getEndpoint() {
        return "http://127.0.0.1:" + getHttpPort();
    }

    public String getObjectBase() {
        return store.objectBase;
    }

    public String getMediaBase() {
        return getEndpoint() + "/media/";
    }

    public String getWechatTokenUrl() {
        return getEndpoint() + "/sns/oauth2/access_token";
    }

    /**
     * java driftserver.DriftServer [httpPort [hallPort]]: 8080 and 8081 by default; runs until
     * killed.
     */
    public static void main(String[] args) throws Exception {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        int hallPort = args.length > 1 ? Integer.parseInt(args[1]) : 8081;
        DriftServer server = start(httpPort, hallPort);
        System.out.println("driftserver: login " + server.getLoginUrl() + ", credentials " + server.getStsUrl()
                + ", endpoint " + server.getEndpoint() + ", objects " + server.getObjectBase()
                + ", media " + server.getMediaBase() + ", WeChat sign-in " + server.getWechatTokenUrl() + ", hall ws://" + server.store.hall);
        Thread.currentThread().join();
    }
}
