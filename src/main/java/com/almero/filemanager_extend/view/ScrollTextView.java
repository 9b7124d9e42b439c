/*
 * Scrolls a one-line text sideways once when it is wider than the view. startScroll clears the
 * pause flag and posts the measurement. The posted run does nothing if pauseScroll came in
 * between; otherwise it resets the position and, when the text is wider, installs a linear
 * Scroller over the excess width. pauseScroll sets the flag and aborts any running Scroller.
 */
package com.almero.filemanager_extend.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;
import android.widget.TextView;

/**
 * One-line TextView for the path bar. A text wider than the view scrolls sideways once, so all
 * of it can be read, and stops at its end.
 */
public class ScrollTextView extends TextView {
    private static final int MILLIS_PER_PIXEL = 15;
    private Scroller mScroller;
    /**
     * Starts as paused, and is read again when the posted run executes.
     */
    private boolean mPaused = true;

    public ScrollTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // One line with no ellipsis, so the full text width is drawn and can be scrolled into
        // view.
        setSingleLine();
        setEllipsize(null);
    }

    public void startScroll() {
        mPaused = false;
        // Posted so the width and the new text are laid out before the distance is measured.
        post(new Runnable() {
            public void run() {
                if (mPaused)
                    return;
                int visible = getWidth() - getTotalPaddingLeft() - getTotalPaddingRight();
                // The excess width in pixels. For example, a 500 px text in 300 px of visible
                // space gives 200 px, scrolled over 200 * 15 = 3000 ms.
                int distance = (int) getPaint().measureText(getText().toString()) - visible;
                // Every start begins from the left edge.
                scrollTo(0, 0);
                // A text that fits, or a view not yet given a width, is left unscrolled.
                if (distance <= 0 || visible <= 0)
                    return;
                mScroller = new Scroller(getContext(), new LinearInterpolator());
                // TextView then takes its scroll position from this Scroller while the animation
                // runs.
                setScroller(mScroller);
                // The Scroller moves only along x, at a constant speed thanks to the
                // LinearInterpolator.
                mScroller.startScroll(0, 0, distance, 0, distance * MILLIS_PER_PIXEL);
                invalidate();
            }
        });
    }

    public void pauseScroll() {
        mPaused = true;
        if (mScroller != null)
            mScroller.abortAnimation();
    }
}
