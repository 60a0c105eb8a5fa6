/*
 * Abstract click listener that sends each click to onSingleClick or onDoubleClick, depending on
 * whether it comes within 300 ms of the previous click.
 */
package com.valnerex.lifecam.utils;

import android.os.SystemClock;
import android.view.View;

/**
 * Tells a single click from a double click by the time since the previous click.
 */
public abstract class DoubleClickListener implements View.OnClickListener {

    private static final long DOUBLE_CLICK_TIME_DELTA = 300;
    // So that the first click is a single one however soon after boot it comes.
    private long lastClickTime = -DOUBLE_CLICK_TIME_DELTA;

    @Override
    public void onClick(View v) {
        long clickTime = SystemClock.elapsedRealtime();
        // The first click of a pair has already fired onSingleClick, so a double click triggers
        // both callbacks. Every click updates lastClickTime, so clicks at 1000, 1200 and 1400 ms
        // give single, double, double.
        if (clickTime - lastClickTime < DOUBLE_CLICK_TIME_DELTA) {
            onDoubleClick(v);
        } else {
            onSingleClick(v);
        }
        lastClickTime = clickTime;
    }

    public abstract void onSingleClick(View v);

    public abstract void onDoubleClick(View v);
}
