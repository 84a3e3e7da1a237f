package app.particle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * What a ParticleView emits and how it moves: one bitmap, spread over a number of depth layers.
 */
public class ParticleConfig {

    public Bitmap bitmap;
    /**
     * A particle on layer k of n is drawn at k/n of the bitmap's size and opacity and falls at
     * k/n of the speed, so the far ones look small, faint and slow.
     */
    public int layers = 1;
    /**
     * Fall in pixels per 16 ms on the front layer.
     */
    public int speed = 1;
    public boolean sway = false; // 左右飘动
    public boolean rotate = false; // 旋转

    public static class Builder {

        public ParticleConfig config = new ParticleConfig();

        public Builder(Context context, int resId) {
            config.bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
        }

        public Builder setLayers(int layers) {
            config.layers = layers;
            return this;
        }

        public Builder setMotion(int speed, boolean sway, boolean rotate) {
            config.speed = speed;
            config.sway = sway;
            config.rotate = rotate;
            return this;
        }

        public ParticleConfig build() {
            return config;
        }
    }
}
