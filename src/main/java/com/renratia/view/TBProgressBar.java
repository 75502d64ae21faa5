/*
 * Determinate horizontal progress bar for layout XML, with its maximum fixed at 100 so callers
 * pass percentages.
 */
package com.renratia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Horizontal bar of the download screen, from 0 to 100.
 */
public class TBProgressBar extends ProgressBar {

    public TBProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        setIndeterminate(false);
        setMax(100);
    }
}
