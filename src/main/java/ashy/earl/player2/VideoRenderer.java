package ashy.earl.player2;

import android.content.Context;
import android.os.Handler;

import com.c.a.a.c.h;
import com.c.a.a.k;
import com.c.a.a.n;

/**
 * The video renderer of a source that also has audio.
 */
public class VideoRenderer extends n {
    public VideoRenderer(Context context, h source, k selector, int scalingMode, long joiningTimeMs, Handler handler,
                         n.a_2 listener, int maxDroppedFrames) {
        super(context, source, selector, scalingMode, joiningTimeMs, handler, listener, maxDroppedFrames);
    }
}
