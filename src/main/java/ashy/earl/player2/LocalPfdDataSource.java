package ashy.earl.player2;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.c.a.a.e.c_2;
import com.dorsazo.screen.ScreenClient;

import java.io.FileNotFoundException;

/**
 * Reads a "pfd:" source: a file the screen service opens for the player by name.
 */
public class LocalPfdDataSource implements c_2 {
    public LocalPfdDataSource(Context context) {
    }

    @Override
    public AssetFileDescriptor open(Uri uri) throws FileNotFoundException {
        ParcelFileDescriptor pfd = ScreenClient.getInstance().openFd(uri.toString());
        if (pfd == null) throw new FileNotFoundException("Can't open " + uri);
        return new AssetFileDescriptor(pfd, 0, AssetFileDescriptor.UNKNOWN_LENGTH);
    }
}
