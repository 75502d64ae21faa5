/*
 * Wraps an ImageView tile and tracks whether the host activity is running, so callers can check
 * that state before touching the view. The constructor subscribes to lifecycle events of the
 * current Unity activity. Those events flip the shared alive flag and, on destroy, drop the tile
 * and activity references. The visibility check and the state logging read that same state.
 * getRootContainer needs activity to be assigned first, since nothing here assigns it.
 */
package com.renratia.view;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringSystem;
import com.renratia.Logging;
import com.renratia.activity.RenraTiaNativeActivity;
import com.renratia.utils.ViewUtil;
import com.unity3d.player.UnityPlayer;

/**
 * Holds an ImageView tile and tracks whether the hosting activity is alive.
 */
public class Tile {

    protected Activity activity;
    protected ImageView tile;

    protected Spring spring;
    protected SpringSystem springSystem;

    /**
     * Starts true, so a tile counts as alive before any lifecycle event arrives, including when no
     * listener could be registered.
     */
    protected Boolean activityIsAlive = true;

    public Tile() {
        // Only a RenraTiaNativeActivity can report lifecycle events; otherwise the flag stays true
        // for the tile's lifetime and a message is logged instead.
        if (UnityPlayer.currentActivity instanceof RenraTiaNativeActivity) {
            ((RenraTiaNativeActivity) UnityPlayer.currentActivity).addLifecycleEventListener(new RenraTiaNativeActivity.LifecycleEventListener() {
                @Override
                public void onActivityResume() {
                    activityIsAlive = true;
                }

                @Override
                public void onActivityPause() {
                    activityIsAlive = false;
                }

                @Override
                public void onActivityDestroy() {
                    activityIsAlive = false;
                    // Clearing both references on destroy lets the activity and view be released;
                    // later calls then see tile as null.
                    tile = null;
                    activity = null;
                }
            });
        } else {
            Logging.log(getClass().getSimpleName(), "Failed to set LifeCycleEventListener for Activity. Class name: " + UnityPlayer.currentActivity.getClass().getSimpleName());
        }
    }

    /**
     * False when there is no tile, when it is not VISIBLE, or when its top edge is at or below the
     * root container's height, e.g. y = 1920 with a container 1920 tall.
     */
    protected Boolean tileIsVisible() {
        if (tile == null ||
            tile.getVisibility() != View.VISIBLE ||
            tile.getY() >= ViewUtil.getViewDimension(getRootContainer()).y) {
            return false;
        }

        return true;
    }

    protected void logState(String tag) {
        StringBuilder message = new StringBuilder(String.format("Activity is alive: %s, tile: %s, isVisible: %s, ",
            (activityIsAlive ? "true" : "false"),
            (tile == null ? "null" : "exists"),
            (tileIsVisible() ? "true" : "false")));
        message.append(String.format("ScreenDimension x: %s, y: %s",
            ViewUtil.getScreenDimension(UnityPlayer.currentActivity).x,
            ViewUtil.getScreenDimension(UnityPlayer.currentActivity).y));
        if (tile != null) {
            message.append(String.format("Tile x: %s, y: %s, h: %s, w: %s, visible: %s, alpha: %s",
                tile.getX(), tile.getY(), tile.getHeight(), tile.getWidth(), (tile.getVisibility() == View.VISIBLE), tile.getAlpha()));
        } else {
            message.append("Tile is null.");
        }
        Logging.log(tag, message.toString());
    }

    /**
     * Returns the parent of the leaf view that ViewUtil.getLeafView finds under the content root;
     * findViewById throws if activity is still null.
     */
    protected ViewGroup getRootContainer() {
        ViewGroup root = activity.findViewById(android.R.id.content);
        View topMostView = ViewUtil.getLeafView(root);
        return (ViewGroup) topMostView.getParent();
    }
}
