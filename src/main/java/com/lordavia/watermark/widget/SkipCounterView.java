package com.lordavia.watermark.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Splash countdown: shows the seconds left and tells its listener when they run out. A tap after
 * the time is out counts as a skip.
 */
public class SkipCounterView extends TextView {
    public interface OnTimeOutListener {
        void onTimeOut();

        void onSkip();
    }

    private static final long TICK = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private long duration = 5000;
    private long remaining = 0;
    private boolean running = false;
    private boolean timeOut = false;
    private OnTimeOutListener listener;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long step = remaining % TICK == 0 ? TICK : remaining % TICK;
            remaining = Math.max(0, remaining - step);
            showRemaining();
            if (remaining == 0) {
                running = false;
                timeOut = true;
                if (listener != null) {
                    listener.onTimeOut();
                }
            } else {
                scheduleTick();
            }
        }
    };

    public SkipCounterView(Context context) {
        super(context);
    }

    public SkipCounterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SkipCounterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Length of the countdown in milliseconds. */
    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setOnTimeOutListener(OnTimeOutListener listener) {
        this.listener = listener;
    }

    /** Starts the countdown from the full duration. */
    public void start() {
        handler.removeCallbacks(tick);
        remaining = duration;
        timeOut = false;
        running = true;
        showRemaining();
        if (remaining <= 0) {
            tick.run();
        } else {
            scheduleTick();
        }
    }

    /** Stops the countdown where it stands; the seconds left stay shown. */
    public void pauseCountdown() {
        handler.removeCallbacks(tick);
        running = false;
    }

    /** Goes on from where pauseCountdown stopped it; does nothing unless it was paused. */
    public void resumeCountdown() {
        if (!running && !timeOut && remaining > 0) {
            running = true;
            scheduleTick();
        }
    }

    public boolean isTimeOut() {
        return timeOut;
    }

    @Override
    public boolean performClick() {
        if (timeOut && listener != null) {
            listener.onSkip();
        }
        return super.performClick();
    }

    private void scheduleTick() {
        if (running) {
            long step = remaining % TICK == 0 ? TICK : remaining % TICK;
            handler.postDelayed(tick, step);
        }
    }

    private void showRemaining() {
        long seconds = (remaining + TICK - 1) / TICK;
        setText(seconds + "s");
    }
}
