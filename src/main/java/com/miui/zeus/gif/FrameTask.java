package com.miui.zeus.gif;

import com.miui.zeus.utils.task.TaskBase;

/**
 * Shows the frame after index once its delay has passed, going from the last frame back to the
 * first.
 */
class FrameTask extends TaskBase {
    private final GifDrawable.GifState state;
    private final int index;

    FrameTask(GifDrawable.GifState state, String tag, String message, int index) {
        super(tag, message);
        this.state = state;
        this.index = index;
    }

    @Override
    protected void execute() throws Exception {
        // The animation loops: with 3 frames, index 2 is followed by frame 0.
        int next = index + 1 < state.frameCount ? index + 1 : 0;
        state.loadFrame(next);
    }
}
