/*
 * Opens another installed package's assets for the player: the uri host names the package, and the
 * path minus its leading slash names the asset.
 */
package ashy.earl.player2;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import com.c.a.a.e.c_2;

import java.io.IOException;

/**
 * Reads an "assets://pkg/path" source: the asset path of package pkg.
 */
public class AssetDataSource implements c_2 {
    private final Context context;

    public AssetDataSource(Context context) {
        this.context = context;
    }

    @Override
    public AssetFileDescriptor open(Uri uri) throws IOException {
        try {
            return context.createPackageContext(uri.getHost(), 0).getAssets().openFd(uri.getPath().substring(1));
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            throw new IOException(e);
        }
    }
}
