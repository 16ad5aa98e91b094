package ashy.earl.magicshell.module;

import android.os.Bundle;

/** Result of an install or a data clear; status 1 is success. */
oneway interface IPackageCallback {
    void onResult(String pkg, int status, String msg, in Bundle extras);
}
