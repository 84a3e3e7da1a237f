package app.model2;

// 歌曲
public class Token {
    public long id = 0;
    public String title = "";
    public String author = ""; // 歌手
    public String part = ""; // 第一段歌词, the part to sing when publishing
    public String part2 = ""; // 第二段歌词

    public Token(long id, String title, String author, String part, String part2) {
        this.id = id;
        this.title = title;
        this.author = author;
        this.part = part;
        this.part2 = part2;
    }
}
