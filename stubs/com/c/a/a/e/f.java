// Part of the ExoPlayer 1.x stand-in: FileDataSource.
package com.c.a.a.e;

import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

public class f implements c_2 {
    @Override
    public AssetFileDescriptor open(Uri uri) throws IOException {
        // Unlike ExoPlayer, no stream is opened; the whole file's descriptor is returned.
        ParcelFileDescriptor pfd = ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        return new AssetFileDescriptor(pfd, 0, AssetFileDescriptor.UNKNOWN_LENGTH);
    }
}
