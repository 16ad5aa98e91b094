/*
 * A SurfaceView that hands its surface holder to the TV API's player manager so that player's
 * video is displayed in it, either inside an activity layout or as its own window added through
 * WindowManager. setAttached must be called first, because it registers the surface callback.
 * After that, surfaceCreated sets the display, records the view's on-screen bounds and
 * reconfigures the main scaler window. surfaceDestroyed tears the display down, broadcasts a
 * finish intent and releases any audio config. TV API failures are caught as Throwable and only
 * printed.
 */
package ashy.earl.player_normal.display;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.mstar.android.tv.widget.AudioConfig;
import com.mstar.android.tvapi.common.PictureManager;
import com.mstar.android.tvapi.common.TvManager;
import com.mstar.android.tvapi.common.vo.EnumScalerWindow;
import com.mstar.android.tvapi.common.vo.VideoWindowType;

public class TvVideoView extends SurfaceView implements SurfaceHolder.Callback {
    private Context context = null;
    private WindowManager wm;
    private SurfaceHolder holder = null;
    /**
     * Typed as Object and cast to AudioConfig only inside the SDK-version check in
     * surfaceDestroyed.
     */
    private Object audioConfig = null;
    private boolean attachToWindow = false; //是否绑定window
    /**
     * The screen bounds are captured in surfaceCreated and reused as the window position and size
     * in attachToWindowManager.
     */
    private int screenH = 0;
    private int screenX = 0;
    private int screenY = 0;
    private int screenW = 0;
    private boolean initlisedView = false;
    /**
     * Selects between holder attachment and window attachment in setAttached, and controls whether
     * detach removes the view.
     */
    private boolean mCreate = true;

    public TvVideoView(Context context) {
        super(context);
        this.context = context;
    }


    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Acts only on a valid surface, and hands the player manager the holder field stored by
        // attachToHolder.
        if (holder.getSurface().isValid()) {
            // 设置 videoplayer 的显示
            try {
                TvManager tvManager = TvManager.getInstance();
                if (tvManager != null) {
                    tvManager.getPlayerManager().setDisplay(this.holder);
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            // The bounds are read here, once the surface exists, from the view's size and
            // on-screen location.
            screenW = this.getWidth();
            screenH = this.getHeight();
            int[] location = new int[2];
            getLocationOnScreen(location);
            screenX = location[0];
            screenY = location[1];
            configureScaler();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d("TvView", "surfaceChanged() called with: holder = [" + holder + "], format = [" + format + "], width = [" + width + "], height = [" + height + "]");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        try {
            // A false result is only logged, and cleanup continues either way.
            boolean isSuccsee = TvManager.getInstance().getPlayerManager().destoryDisplay(this.holder);
            if (!isSuccsee) {
                Log.e("TvView", "destroyDisplay failed");
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        /*回收资源*/
        if (context != null) {
            // The broadcast is sent whenever a context exists, even if tearing down the display
            // failed.
            Intent intent = new Intent("com.mstar.android.intent.action.FINISH_TV_PLAYER");
            context.sendBroadcast(intent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                if (audioConfig != null) {
                    try {
                        ((AudioConfig) audioConfig).release();
                        audioConfig = null;
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                }
            }
        }
        initlisedView = false;
    }

    public void setAttached(Boolean value) {
        // The argument is only stored; which attachment path runs depends on mCreate.
        attachToWindow = value;
        if (mCreate) {
            //在activity注册
            attachToHolder();
        } else {
            //在window注册
            attachToWindowManager();
        }
    }

    public void detach() {
        // In holder mode nothing is removed, and in window mode removal needs wm from an earlier
        // attachToWindowManager.
        if (!mCreate) {
            if (wm != null) {
                wm.removeView(this);
            }
        }
    }

    private void attachToHolder() {
        holder = getHolder();
        holder.addCallback(this);
        // Push-buffer type is needed on older Android versions for surfaces filled by an external
        // producer; newer versions set it automatically.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    private void attachToWindowManager() {
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        // Uses the bounds from an earlier surfaceCreated; before one has run they are all zero,
        // giving a zero-size window at the origin.
        layoutParams.x = screenX;
        layoutParams.y = screenY;
        layoutParams.width = screenW;
        layoutParams.height = screenH;
        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        // The window takes neither focus nor touches, so input goes to windows beneath it.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        Log.v("TvView", "initWMVideoView===" + layoutParams);
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // The callback is registered before addView so the surface creation that follows is
        // delivered.
        attachToHolder();
        wm.addView(this, layoutParams);
    }

    private void configureScaler() {
        try {
            // All four window fields get the same 0xFFFF value, then the main window is selected,
            // given that window and scaled, in that order.
            VideoWindowType zeroWindow = new VideoWindowType();
            zeroWindow.height = 0xFFFF;
            zeroWindow.width = 0xFFFF;
            zeroWindow.x = 0xFFFF;
            zeroWindow.y = 0xFFFF;
            PictureManager pictureManager = TvManager.getInstance().getPictureManager();
            pictureManager.selectWindow(EnumScalerWindow.E_MAIN_WINDOW);
            pictureManager.setDisplayWindow(zeroWindow);
            pictureManager.scaleWindow();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }
}
