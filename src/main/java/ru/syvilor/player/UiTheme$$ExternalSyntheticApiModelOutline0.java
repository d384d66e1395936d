package ru.syvilor.player;

import android.app.PictureInPictureParams;
import android.view.WindowManager;

/**
 * Thin wrappers around picture-in-picture and display cutout calls. Picture-in-picture needs API
 * 26, and the cutout mode needs API 28.
 */
public final class UiTheme$$ExternalSyntheticApiModelOutline0 {
    public static PictureInPictureParams.Builder m() {
        return new PictureInPictureParams.Builder();
    }

    public static void m(WindowManager.LayoutParams layoutParams, int cutoutMode) {
        layoutParams.layoutInDisplayCutoutMode = cutoutMode;
    }

    public static boolean m(MainActivity mainActivity, PictureInPictureParams params) {
        return mainActivity.enterPictureInPictureMode(params);
    }
}
