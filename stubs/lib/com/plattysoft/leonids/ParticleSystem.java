// Stand-in for the Leonids particle library's ParticleSystem (not served): emits copies of a
// drawable from an emitter view over the activity's content, each moving with its own speed and
// angle under a constant acceleration, spinning, and fading out at the end of its life.
package com.plattysoft.leonids;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class ParticleSystem {

    private static final long FRAME_MILLIS = 16;

    private final Activity activity;
    private final int maxParticles;
    private final long timeToLive;
    private final Bitmap bitmap;
    private final float density;
    private final Random random = new Random();
    private final List<Particle> particles = new ArrayList<>();

    /** Speeds in dp per millisecond, angles in degrees clockwise from the right. */
    private float minSpeed, maxSpeed;
    private int minAngle, maxAngle;
    private float accelerationX, accelerationY;
    /** Degrees per second. */
    private float rotationSpeed;
    private long fadeOutMillis;
    private Interpolator fadeOutInterpolator;

    private ParticleField field;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            update(SystemClock.uptimeMillis() - runningSince);
            if (running)
                handler.postDelayed(this, FRAME_MILLIS);
        }
    };
    private boolean running;
    private long runningSince;
    private View emitter;
    private int particlesPerSecond;
    private boolean emitting;
    private long emittingSince;
    private long lastUpdate;
    private long emitted;

    public ParticleSystem(Activity activity, int maxParticles, int drawableRedId, long timeToLive) {
        this.activity = activity;
        this.maxParticles = maxParticles;
        this.timeToLive = timeToLive;
        this.bitmap = toBitmap(ContextCompat.getDrawable(activity, drawableRedId));
        this.density = activity.getResources().getDisplayMetrics().density;
    }

    private static Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable)
            return ((BitmapDrawable) drawable).getBitmap();
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    public ParticleSystem setSpeedModuleAndAngleRange(float speedMin, float speedMax, int minAngle, int maxAngle) {
        this.minSpeed = speedMin;
        this.maxSpeed = speedMax;
        this.minAngle = minAngle;
        this.maxAngle = maxAngle;
        return this;
    }

    /**
     * @param acceleration dp per millisecond squared
     * @param angle        degrees clockwise from the right, 90 pointing down
     */
    public ParticleSystem setAcceleration(float acceleration, int angle) {
        accelerationX = (float) (acceleration * Math.cos(Math.toRadians(angle)));
        accelerationY = (float) (acceleration * Math.sin(Math.toRadians(angle)));
        return this;
    }

    public ParticleSystem setRotationSpeed(float rotationSpeed) {
        this.rotationSpeed = rotationSpeed;
        return this;
    }

    /**
     * Each particle fades out over the last milliseconds of its life.
     */
    public ParticleSystem setFadeOut(long millisecondsBeforeEnd, Interpolator interpolator) {
        this.fadeOutMillis = millisecondsBeforeEnd;
        this.fadeOutInterpolator = interpolator;
        return this;
    }

    /**
     * Starts emitting particles from random points of the emitter view, until stopEmitting().
     */
    public void emit(View emitter, int particlesPerSecond) {
        this.emitter = emitter;
        this.particlesPerSecond = particlesPerSecond;
        emitting = true;
        emitted = 0;
        ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
        if (field == null) {
            field = new ParticleField(activity);
            root.addView(field, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        if (!running) {
            running = true;
            runningSince = SystemClock.uptimeMillis();
            lastUpdate = 0;
            handler.post(frame);
        }
        emittingSince = lastUpdate;
    }

    /**
     * No new particles start; those in the air live out their time.
     */
    public void stopEmitting() {
        emitting = false;
    }

    /**
     * Ends at once and removes every particle.
     */
    public void cancel() {
        emitting = false;
        particles.clear();
        finish();
    }

    private void finish() {
        running = false;
        handler.removeCallbacks(frame);
        if (field != null) {
            ViewGroup parent = (ViewGroup) field.getParent();
            if (parent != null)
                parent.removeView(field);
            field = null;
        }
    }

    private void update(long now) {
        lastUpdate = now;
        for (Iterator<Particle> it = particles.iterator(); it.hasNext(); ) {
            if (now - it.next().startTime >= timeToLive)
                it.remove();
        }
        if (emitting) {
            // Particles due while the system is full are skipped.
            long due = (now - emittingSince) * particlesPerSecond / 1000;
            for (; emitted < due; emitted++) {
                if (particles.size() >= maxParticles) {
                    emitted = due;
                    break;
                }
                particles.add(newParticle(now));
            }
        }
        if (!emitting && particles.isEmpty()) {
            finish();
            return;
        }
        for (Particle particle : particles)
            particle.moveTo(now);
        field.invalidate();
    }

    private Particle newParticle(long now) {
        int[] emitterLocation = new int[2];
        int[] fieldLocation = new int[2];
        emitter.getLocationInWindow(emitterLocation);
        field.getLocationInWindow(fieldLocation);
        Particle particle = new Particle();
        particle.startTime = now;
        // Particles start anywhere over the emitter's area, where Leonids' emit(View, int) starts
        // every particle at the view's centre.
        particle.startX = emitterLocation[0] - fieldLocation[0] + random.nextFloat() * emitter.getWidth();
        particle.startY = emitterLocation[1] - fieldLocation[1] + random.nextFloat() * emitter.getHeight();
        float speed = (minSpeed + random.nextFloat() * (maxSpeed - minSpeed)) * density;
        double angle = Math.toRadians(minAngle + random.nextFloat() * (maxAngle - minAngle));
        particle.speedX = (float) (speed * Math.cos(angle));
        particle.speedY = (float) (speed * Math.sin(angle));
        // Particles start at a random turn of 0 to 360 degrees, where Leonids starts them unturned
        // unless setInitialRotationRange is called.
        particle.startRotation = random.nextFloat() * 360;
        return particle;
    }

    private class Particle {
        long startTime;
        float startX, startY, speedX, speedY, startRotation;
        float x, y, rotation;
        int alpha = 255;

        void moveTo(long now) {
            float t = now - startTime;
            x = startX + speedX * t + accelerationX * density * t * t / 2;
            y = startY + speedY * t + accelerationY * density * t * t / 2;
            rotation = startRotation + rotationSpeed * t / 1000;
            float left = timeToLive - t;
            if (fadeOutMillis > 0 && left < fadeOutMillis) {
                float fade = 1 - left / fadeOutMillis;
                if (fadeOutInterpolator != null)
                    fade = fadeOutInterpolator.getInterpolation(fade);
                alpha = (int) (255 * (1 - fade));
            }
        }
    }

    private class ParticleField extends View {
        private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

        ParticleField(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            for (Particle particle : particles) {
                paint.setAlpha(particle.alpha);
                canvas.save();
                canvas.translate(particle.x, particle.y);
                canvas.rotate(particle.rotation);
                canvas.drawBitmap(bitmap, -bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f, paint);
                canvas.restore();
            }
        }
    }
}
