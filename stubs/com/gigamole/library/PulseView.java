/*
 * Stand-in for the pulse widget library (com.gigamole.library.PulseView), which no registry we reach
 * serves: a small working view with the members the screens call. It draws its icon in its centre and,
 * while pulsing, rings that grow to its width.
 */
package com.gigamole.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

public class PulseView extends View {

    public enum PulseMeasure { WIDTH }

    public interface PulseListener {
        void onStartPulse();

        void onFinishPulse();
    }

    private static final long PULSE_DURATION = 1500;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int pulseColor;
    private int pulseCount = 1;
    private float pulseAlpha = 255;
    private int iconWidth;
    private int iconHeight;
    private Drawable icon;
    private Interpolator interpolator = new LinearInterpolator();
    private PulseListener pulseListener;
    private boolean pulsing;
    private long pulseStart;

    public PulseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPulseColor(int color) {
        pulseColor = color;
    }

    public void setPulseCount(int count) {
        pulseCount = count;
    }

    /** The rings always grow to the view's width, the one measure the screens use. */
    public void setPulseMeasure(PulseMeasure measure) {
    }

    public void setIconWidth(int width) {
        iconWidth = width;
    }

    public void setIconHeight(int height) {
        iconHeight = height;
    }

    public void setIconRes(int res) {
        icon = getResources().getDrawable(res);
        invalidate();
    }

    /** 0 to 255. */
    public void setPulseAlpha(float alpha) {
        pulseAlpha = alpha;
    }

    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    public void setPulseListener(PulseListener listener) {
        pulseListener = listener;
    }

    /** May be called from any thread; a pulse already running goes on. */
    public synchronized void startPulse() {
        if (pulsing) return;
        pulsing = true;
        pulseStart = SystemClock.uptimeMillis();
        postInvalidate();
        if (pulseListener != null) pulseListener.onStartPulse();
    }

    /** May be called from any thread. */
    public synchronized void finishPulse() {
        if (!pulsing) return;
        pulsing = false;
        postInvalidate();
        if (pulseListener != null) pulseListener.onFinishPulse();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float x = getWidth() / 2f;
        float y = getHeight() / 2f;
        synchronized (this) {
            if (pulsing) {
                float phase = (SystemClock.uptimeMillis() - pulseStart) % PULSE_DURATION / (float) PULSE_DURATION;
                paint.setColor(pulseColor);
                paint.setAlpha((int) pulseAlpha);
                for (int i = 0; i < pulseCount; i++) {
                    float growth = interpolator.getInterpolation((phase + i / (float) pulseCount) % 1f);
                    canvas.drawCircle(x, y, x * growth, paint);
                }
                postInvalidateOnAnimation();
            }
        }
        if (icon != null) {
            // the icon shrinks to fit a view smaller than it
            float half = Math.min(1f, Math.min(getWidth() / (float) iconWidth, getHeight() / (float) iconHeight)) / 2;
            icon.setBounds((int) (x - iconWidth * half), (int) (y - iconHeight * half), (int) (x + iconWidth * half), (int) (y + iconHeight * half));
            icon.draw(canvas);
        }
    }
}
