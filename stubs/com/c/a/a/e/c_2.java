// Part of the ExoPlayer 1.x stand-in: DataSource, here opening a uri as a file descriptor range.
package com.c.a.a.e;

import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import java.io.IOException;

public interface c_2 {
    AssetFileDescriptor open(Uri uri) throws IOException;
}
