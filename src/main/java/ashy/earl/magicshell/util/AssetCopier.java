package ashy.earl.magicshell.util;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ashy.earl.retry.IoUtils;
import ashy.earl.retry.Logger;

/**
 * Copies an asset file or folder out of the APK.
 */
public final class AssetCopier {
    private AssetCopier() {
    }

    /**
     * Copies the asset at path (a file, or a folder with all it holds) to targetDir/path.
     *
     * @return false when any part could not be copied
     */
    public static boolean copy(Context context, String path, File targetDir) {
        AssetManager assets = context.getAssets();
        File target = new File(targetDir, path);
        try {
            String[] children = assets.list(path);
            if (children != null && children.length > 0) {
                boolean ok = target.isDirectory() || target.mkdirs();
                for (String child : children) {
                    ok &= copy(context, path + "/" + child, targetDir);
                }
                return ok;
            }
            InputStream in = null;
            OutputStream out = null;
            try {
                in = assets.open(path);
                out = new FileOutputStream(target);
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                return true;
            } finally {
                IoUtils.closeQuietly(in);
                IoUtils.closeQuietly(out);
            }
        } catch (IOException e) {
            Logger.w("AssetCopier", e, "copy " + path + " failed");
            return false;
        }
    }
}
