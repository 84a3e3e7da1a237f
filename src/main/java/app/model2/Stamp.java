/*
 * One voice-fate like, held as public fields that the single constructor fills with no checks or
 * derived values; callers may change any field afterwards.
 */
package app.model2;

// 声音缘分的喜欢记录
public class Stamp {
    public long start = 0; // id
    public long end = 0; // voice_fate_id
    public int type = 0;
    public long songId = 0; // song_id
    public String label = ""; // song_title
    public long uid = 0; // who liked it
    public String source = ""; // nickname
    public String target = ""; // faceurl
    public long weight = 0; // createtime

    /**
     * Each argument goes to the field of the same name.
     */
    public Stamp(long start, long end, int type, long songId, String label, long uid, String source,
                 String target, long weight) {
        this.start = start;
        this.end = end;
        this.type = type;
        this.songId = songId;
        this.label = label;
        this.uid = uid;
        this.source = source;
        this.target = target;
        this.weight = weight;
    }
}
