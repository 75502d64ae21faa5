package com.miui.zeus.gif;

class InvalidateTask implements Runnable {
    final GifDrawable owner;

    InvalidateTask(GifDrawable gifDrawable) {
        this.owner = gifDrawable;
    }

    @Override
    public void run() {
        // This runs on the main thread and calls the real Drawable.invalidateSelf.
        this.owner.superInvalidateSelf();
    }
}
