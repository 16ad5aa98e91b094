package ashy.earl.magicshell.model;

parcelable ScreenshotRequest;
