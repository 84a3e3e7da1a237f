/*
 * Plain holder for a title, a count and a position, all set by the constructor.
 */
package app.model;

public class Tip {
    public String title = "";
    public int count = 0;
    public int position = 0;

    public Tip(int icon, String title, int count, int position){
        this.title = title;
        this.count = count;
        this.position = position;
    }
}
