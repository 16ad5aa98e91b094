package ashy.earl.player_normal;

import android.view.Surface;
import ashy.earl.player_normal.IHdmiCallback;

interface IHdmi {
    void startPreview(in Surface surface, int width, int height, IHdmiCallback cb);
    void stopPreview(in Surface surface);
}
