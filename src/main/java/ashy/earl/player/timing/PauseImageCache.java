/*
 * Captures a screenshot of the display into one fixed JPEG file in the app's external "cache"
 * directory and keeps a decoded bitmap of it for a single hand-off. generatePauseImage() picks a
 * rotation from the current screen orientation and the rotation config, asks DisplayClient for the
 * capture, and on success records the file and decodes it. takeBitmap() then returns that bitmap
 * once. clear() drops both the bitmap and the file. The class is a lazily created singleton.
 */
package ashy.earl.player.timing;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import ashy.earl.app.App;
import ashy.earl.magicshell.client.DisplayClient;
import ashy.earl.magicshell.model.ScreenshotRequest;

import com.dorsazo.bindscreen.config.RotationConfig;
import com.dorsazo.player.playback.ScreenManager;

import java.io.File;
import java.io.IOException;

public class PauseImageCache {

    /**
     * Double-checked locking: the unlocked read of the volatile field is the fast path, and the
     * locked second check lets only one thread create the instance.
     */
    public static PauseImageCache getInstance() {
        if (instance != null) return instance;
        synchronized (PauseImageCache.class) {
            if (instance == null) instance = new PauseImageCache();
        }
        return instance;
    }

    private File file;
    private Bitmap bitmap;
    private static volatile PauseImageCache instance;
    private PauseImageCache() {
    }

    /**
     * Returns the snapshot once: the field is nulled, so a second call returns null until
     * generatePauseImage() succeeds again.
     */
    public Bitmap takeBitmap() {
        Bitmap ret = bitmap;
        bitmap = null;
        return ret;
    }

    /** Drops the snapshot and its file, so that no later takeBitmap() hands out an old screen. */
    public void clear() {
        bitmap = null;
        if (file != null) file.delete();
        file = null;
    }

    public File generatePauseImage() {

        int smarterRotation = ScreenManager.getInstance().getScreenInfo() != null
                ? ScreenManager.getInstance().getScreenInfo().screenOrientation : 0;
        boolean isViewRotated = !RotationConfig.supportPhysicalRotation;
        // Only a rotated view maps orientation 2 to 1 and 4 to 3; every other case requests
        // rotation 0.
        if (isViewRotated && smarterRotation == 2) {
            smarterRotation = 1;
        } else if (isViewRotated && smarterRotation == 4) {
            smarterRotation = 3;
        } else {
            smarterRotation = 0;
        }
        ScreenshotRequest screenshotRequest;
        // Models whose name starts with this prefix get a portrait 1080x1920 request with rotation
        // 0 whatever the orientation; all others get 1920x1080 with the computed rotation.
        if (Build.MODEL.startsWith("st-tx3288")) {
            screenshotRequest = (new ScreenshotRequest.Builder()).setType(1).setSize(1080, 1920).setRotation(0).build();
        } else {
            screenshotRequest = (new ScreenshotRequest.Builder()).setType(1).setSize(1920, 1080).setRotation(smarterRotation).build();
        }
        try {
            // The same file name is used on every call, and the file is created first if it is
            // missing.
            File file = new File(App.getContext().getExternalFilesDir("cache"), "pause-image.jpg");
            if (!file.exists()) {
                file.createNewFile();
            }
            // On a false result, the file and bitmap fields keep whatever an earlier successful
            // call set, and null is returned.
            boolean ret = DisplayClient.getInstance().takeScreenshot(file, screenshotRequest);
            if (ret) {
                this.file = file;
                this.bitmap = BitmapFactory.decodeFile(file.getPath());
                return file;
            } else {
                return null;
            }
        } catch (IOException e) {
            // An IOException, for example from createNewFile, is only printed, and the method
            // falls through to return null.
            e.printStackTrace();
        }
        return null;
    }
}
