package ashy.earl.magicshell.client;

import android.os.UserHandle;

/**
 * The user id the shell's package calls act for: this process's user.
 */
public final class ShellUid {
    private ShellUid() {
    }

    public static int get() {
        return UserHandle.myUserId();
    }
}
