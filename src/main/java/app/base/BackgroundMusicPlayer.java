package app.base;

import android.media.MediaPlayer;

public class BackgroundMusicPlayer {
    public MediaPlayer player;
    public int mode;
    // Set once playUrl has prepared a file; before that there is nothing to start.
    public boolean loaded = false;
    public static final BackgroundMusicPlayer instance = new BackgroundMusicPlayer();

    public static BackgroundMusicPlayer getInstance() {
        return instance;
    }

    public int getMode() {
        return this.mode;
    }

    /**
     * The player is created here and never null. mode starts at 1 and is only stored by this
     * class.
     */
    public BackgroundMusicPlayer() {
        this.player = null;
        this.mode = 1;
        this.player = new MediaPlayer();
    }

    public boolean isPlaying() {
        return this.player.isPlaying();
    }

    public void pause() {
        if (this.player.isPlaying()) {
            this.player.pause();
        }
    }

    public void play() {
        // The current activity may suppress background music
        if (ActivityHolder.getInstance().getActivity().isMusicMuted()) {
            return;
        }
        if (!this.loaded) {
            return;
        }
        if (!this.player.isPlaying()) {
            this.player.start();
        }
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void playUrl(String url) {
        try {
            // Reset first so the player is idle before a new data source is set.
            this.player.reset();
            this.loaded = false;
            this.player.setDataSource(url);
            this.player.setLooping(true);
            this.player.prepare();
            this.loaded = true;
            // A new track starts only while the music switch is on (mode 1).
            if (this.mode == 1) {
                play();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
