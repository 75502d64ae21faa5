/*
 * Gives the size of a view or of the default display, the last-drawn leaf of a view tree, and the
 * display rotation as text for logs.
 */
package com.renratia.utils;

import android.app.Activity;
import android.graphics.Point;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;

public class ViewUtil {

    public static Point getViewDimension(View view) {
        // A view reports 0 by 0 until it has been laid out.
        return new Point(view.getWidth(), view.getHeight());
    }

    public static Point getScreenDimension(Activity activity) {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        return size;
    }

    /**
     * @return the view on top: the last child of each group, down to a view without children
     */
    public static View getLeafView(ViewGroup group) {
        View view = group;
        // Only the last child is followed: for a group holding A and then a group holding C, C is
        // returned; an empty group returns itself.
        while (view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0) {
            ViewGroup parent = (ViewGroup) view;
            view = parent.getChildAt(parent.getChildCount() - 1);
        }
        return view;
    }

    public static String getScreenOrientationLog(Activity activity) {
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return "ROTATION_90";
            case Surface.ROTATION_180:
                return "ROTATION_180";
            case Surface.ROTATION_270:
                return "ROTATION_270";
            // ROTATION_0 and any unknown value both land here.
            default:
                return "ROTATION_0";
        }
    }
}
