/*
 * Stand-in for the app's server, which cannot be had (the README names it): a small working
 * replacement that runs in memory. This serves the media files the app downloads (GET
 * /media/<path>: the background music music/*_bg.mp3, the river animations gif/*.gif, the tag
 * and voice fate pictures of seed.json, the update's package apk/*.apk) as plain placeholders
 * made on request, and the objects uploaded to the object store under their keys (the app loads
 * chat pictures from the media base).
 */
package driftserver;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Media implements Http.Handler {
    private final Store store;

    public Media(Store store) {
        this.store = store;
    }

    @Override
    public void handle(Http.Exchange ex) throws Exception {
        String path = ex.path.substring("/media/".length());
        byte[] stored;
        String type;
        synchronized (store) {
            stored = store.objects.get(path);
            type = store.objectTypes.get(path);
        }
        if (stored != null) {
            ex.send(200, type, stored);
        } else if (path.endsWith(".mp3")) {
            ex.send(200, "audio/mpeg", silentMp3(2));
        } else if (path.endsWith(".gif")) {
            ex.send(200, "image/gif", picture(path, "gif"));
        } else if (path.endsWith(".png")) {
            ex.send(200, "image/png", picture(path, "png"));
        } else if (path.endsWith(".jpg")) {
            ex.send(200, "image/jpeg", picture(path, "jpg"));
        } else if (path.endsWith(".apk")) {
            ex.send(200, "application/vnd.android.package-archive", apk(path));
        } else {
            Oss.sendError(ex, 404, "NoSuchKey", "The specified key does not exist.");
        }
    }

    /**
     * MPEG-1 Layer III frames, 128 kbit/s, 44.1 kHz, each 417 bytes: a header and zero side
     * information, which decodes as silence. 38 frames last about a second.
     */
    public static byte[] silentMp3(int seconds) {
        byte[] frame = new byte[417];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        frame[3] = (byte) 0x64;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < 38 * seconds; i++) {
            out.write(frame, 0, frame.length);
        }
        return out.toByteArray();
    }

    /**
     * A placeholder package: a zip archive whose only entry is a note naming the path.
     */
    public static byte[] apk(String path) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("placeholder.txt"));
            zip.write(("placeholder for " + path).getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    /**
     * One plain colour by the time of day in the name (day, dusk, night), grey-blue otherwise.
     */
    public static byte[] picture(String path, String format) throws IOException {
        Color color = new Color(0x6d8fa8);
        if (path.contains("day")) {
            color = new Color(0x7ec8e3);
        } else if (path.contains("dusk")) {
            color = new Color(0xe39b6b);
        } else if (path.contains("night")) {
            color = new Color(0x1f3a5f);
        }
        BufferedImage image = new BufferedImage(240, 160, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 240, 160);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }
}
