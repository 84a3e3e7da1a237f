package app.particle;

import android.animation.TimeAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

import java.util.Random;

/**
 * Lets the bitmap of a ParticleConfig fall from an anchor view, like plum petals or snow. It fills
 * the layout it is added to and draws over the children below it; it is not clickable, so
 * touches pass through to them.
 */
public class ParticleView extends View {

    public static class Particle {
        public boolean active = false;
        public long delay; // 首次出现前的等待时间(ms)
        public float x;
        public float y;
        public float scale; // 所在层的大小
        public int alpha; // 所在层的透明度
        public float speed; // 每16ms下落的像素
        public float angle;
        public float spin; // 每16ms旋转的角度
        public float swayPhase;
    }

    public View anchor;
    /**
     * Where a particle starts: 0 anywhere over the anchor, 1 along the anchor's top edge.
     */
    public int mode;
    public ParticleConfig config;
    public Particle[] particles;
    public TimeAnimator animator;
    public Random random = new Random();
    public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public Matrix matrix = new Matrix();
    public int[] anchorLocation = new int[2];
    public int[] viewLocation = new int[2];

    public ParticleView(Context context, View anchor, int mode) {
        super(context);
        this.anchor = anchor;
        this.mode = mode;
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Keeps count particles falling. They first appear spread over four seconds, and each starts
     * again from the anchor once it has fallen out of the view.
     */
    public void start(ParticleConfig config, int count) {
        this.config = config;
        particles = new Particle[count];
        for (int i = 0; i < count; i++) {
            particles[i] = new Particle();
            particles[i].delay = random.nextInt(4000);
        }

        animator = new TimeAnimator();
        animator.setTimeListener((TimeAnimator animation, long totalTime, long deltaTime) -> {
            move(totalTime, deltaTime);
            invalidate();
        });
        animator.start();
    }

    public final void move(long totalTime, long deltaTime) {
        // Speeds are per 16 ms, about one frame.
        float frames = deltaTime / 16f;
        for (Particle particle : particles) {
            if (!particle.active) {
                if (totalTime >= particle.delay) {
                    emit(particle);
                }
                continue;
            }
            particle.y += particle.speed * frames;
            if (config.sway) {
                particle.swayPhase += 0.05f * frames;
            }
            if (config.rotate) {
                particle.angle += particle.spin * frames;
            }
            // Past the bottom edge, by the particle's own height.
            if (particle.y - config.bitmap.getHeight() * particle.scale > getHeight()) {
                emit(particle);
            }
        }
    }

    public final void emit(Particle particle) {
        // The anchor's place in this view; both may have moved since the last particle.
        anchor.getLocationInWindow(anchorLocation);
        getLocationInWindow(viewLocation);
        int left = anchorLocation[0] - viewLocation[0];
        int top = anchorLocation[1] - viewLocation[1];

        int layer = 1 + random.nextInt(config.layers);
        particle.scale = (float) layer / config.layers;
        particle.alpha = 255 * layer / config.layers;
        particle.speed = config.speed * particle.scale;

        particle.x = left + random.nextFloat() * anchor.getWidth();
        if (mode == 0) {
            particle.y = top + random.nextFloat() * anchor.getHeight();
        } else {
            particle.y = top;
        }
        particle.angle = config.rotate ? random.nextInt(360) : 0;
        particle.spin = random.nextFloat() * 4 - 2;
        particle.swayPhase = (float) (random.nextFloat() * 2 * Math.PI);
        particle.active = true;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float halfWidth = config.bitmap.getWidth() / 2f;
        float halfHeight = config.bitmap.getHeight() / 2f;
        for (Particle particle : particles) {
            if (!particle.active) {
                continue;
            }
            // Swaying moves a particle up to its own width to either side of its line.
            float x = particle.x;
            if (config.sway) {
                x += (float) Math.sin(particle.swayPhase) * halfWidth * 2 * particle.scale;
            }
            matrix.setTranslate(-halfWidth, -halfHeight);
            matrix.postRotate(particle.angle);
            matrix.postScale(particle.scale, particle.scale);
            matrix.postTranslate(x, particle.y);
            paint.setAlpha(particle.alpha);
            canvas.drawBitmap(config.bitmap, matrix, paint);
        }
    }
}
