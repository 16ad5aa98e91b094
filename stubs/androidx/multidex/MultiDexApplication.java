// Stand-in for androidx.multidex (served only as an AAR on Google's registry): MApp's base class.
package androidx.multidex;

import android.app.Application;

/**
 * On the Android versions and the host this build runs on, all classes sit in one dex, so it is a plain
 * Application.
 */
public class MultiDexApplication extends Application {
}
