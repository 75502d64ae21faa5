package com.renratia.utils;

import android.view.View;
import android.widget.ImageView;

import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;

/**
 * Moves the tile with the spring: spring value 0 places it at the lower of the two Ys, 1 at the
 * higher.
 */
public class TileAnimationSpring extends SimpleSpringListener {
    private final ImageView tile;
    /**
     * Unboxed in onSpringUpdate, so it must not be null.
     */
    private final Boolean legacyFrameLayout;
    private int startY;
    private int endY;

    public TileAnimationSpring(ImageView tile, int startY, int endY, Boolean legacyFrameLayout) {
        this.tile = tile;
        this.legacyFrameLayout = legacyFrameLayout;
        setStartAndEndY(startY, endY);
    }

    public void setStartAndEndY(int startY, int endY) {
        this.startY = startY;
        this.endY = endY;
    }

    @Override
    public void onSpringUpdate(Spring spring) {
        // The order of startY and endY does not matter. With 300 and 100, value 0.5 gives Y 200.
        int low = Math.min(startY, endY);
        int high = Math.max(startY, endY);
        // Spring values outside 0 to 1, such as overshoot, move the tile past the range.
        tile.setY((float) (low + spring.getCurrentValue() * (high - low)));
        // Frame layouts before API 19 only move the child after a new layout pass.
        if (legacyFrameLayout && tile.getParent() instanceof View) {
            ((View) tile.getParent()).requestLayout();
        }
    }
}
