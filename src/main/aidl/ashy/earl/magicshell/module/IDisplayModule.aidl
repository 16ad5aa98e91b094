package ashy.earl.magicshell.module;

import ashy.earl.magicshell.model.ScreenshotRequest;

/** Module "display": rotation, the vendor display mode, screenshots. */
interface IDisplayModule {
    int getRotation();
    void setRotation(int rotation);
    int getDisplayMode();
    void setDisplayMode(int mode);
    boolean takeScreenshot(String path, in ScreenshotRequest request);
}
