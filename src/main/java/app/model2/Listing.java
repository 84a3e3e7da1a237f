package app.model2;

// 声音缘分
public class Listing {
    public long sequence = 0; // id of the voice fate, 0 until the server confirms a new one
    public String clientId = ""; // clientid of a voice this user publishes or follows
    public int type = 0;
    public long songId = 0; // song_id
    public String hostName = ""; // song_title
    public String userName = ""; // song_author
    public String shortName = ""; // song_part1, the part sung
    public String footer = ""; // song_part2, the part left to sing
    public long createdAt = 0; // part1_uid, the singer
    public String title = ""; // part1_nickname
    public String subtitle = ""; // part1_faceurl
    public String body = ""; // part1_voice_url
    public int level = 0; // part1_voice_sec
    public String kind = ""; // pic_url, the background picture
    public boolean archived = false; // the page was settled on, so its voice plays when bound
    public boolean pinned = false; // 已喜欢

    /**
     * A voice fate from the server (VoiceFateManager.parseVoiceFate).
     */
    public Listing(long sequence, int type, long songId, String hostName, String userName, String shortName,
                   long createdAt, String title, String subtitle, String body, int level,
                   String footer, String kind) {
        this.sequence = sequence;
        this.type = type;
        this.songId = songId;
        this.hostName = hostName;
        this.userName = userName;
        this.shortName = shortName;
        this.createdAt = createdAt;
        this.title = title;
        this.subtitle = subtitle;
        this.body = body;
        this.level = level;
        this.footer = footer;
        this.kind = kind;
    }

    /**
     * A voice this user publishes or follows with; the id comes with the server's answer.
     */
    public Listing(String clientId, long createdAt, String title, String subtitle, String body, int level,
                   String kind) {
        this.clientId = clientId;
        this.createdAt = createdAt;
        this.title = title;
        this.subtitle = subtitle;
        this.body = body;
        this.level = level;
        this.kind = kind;
    }

    public void setSequence(long sequence) {
        this.sequence = sequence;
    }
}
