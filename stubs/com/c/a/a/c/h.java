// Part of the ExoPlayer 1.x stand-in: ExtractorSampleSource, a uri read through a data source.
package com.c.a.a.c;

import android.net.Uri;

import com.c.a.a.e.c_2;
import com.c.a.a.e.e;

public class h {
    public final Uri uri;
    public final c_2 dataSource;

    public h(Uri uri, c_2 dataSource, e allocator, int bufferSize) {
        this.uri = uri;
        this.dataSource = dataSource;
    }
}
