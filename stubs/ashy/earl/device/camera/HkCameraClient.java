// Stand-in for the Hikvision (HK) network camera client, a device reached through the vendor's SDK
// in the unstable host package: it has no camera to reach, so a preview reports an error on start.
package ashy.earl.device.camera;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import ashy.earl.app.App;

public class HkCameraClient {
    private static final String TAG = "HkCameraClient";
    public static final int STATE_IDLE = 0;
    public static final int STATE_INITING = 1;
    public static final int ERROR_NO_DEVICE = -1;
    private static HkCameraClient instance;

    public static synchronized HkCameraClient getInstance() {
        if (instance == null) {
            instance = new HkCameraClient();
        }
        return instance;
    }

    public static String stateToString(int state) {
        switch (state) {
            case STATE_IDLE:
                return "idle";
            case STATE_INITING:
                return "initing";
        }
        return "unknown-" + state;
    }

    /** Shows a camera error to the viewer as a toast, on the main thread. */
    public void showError(String message) {
        Log.w(TAG, "camera error: " + message);
        new Handler(Looper.getMainLooper()).post(
                () -> Toast.makeText(App.getContext(), message, Toast.LENGTH_LONG).show());
    }

    /** The camera's live picture; the stand-in draws nothing. */
    public static class CameraPreview extends View {
        public interface CameraPreviewListener {
            void onPreviewError(CameraPreview preview, String stage, int errorCode, String errorMessage);

            void onPreviewStage(CameraPreview preview, String stage);
        }

        private int state = STATE_IDLE;
        private String address;
        private CameraPreviewListener listener;

        public CameraPreview(Context context) {
            super(context);
        }

        public void open(String host, int port, int rtspPort, String user, String password,
                         CameraPreviewListener listener) {
            this.address = host + ":" + port + "/" + rtspPort;
            this.listener = listener;
            state = STATE_INITING;
            listener.onPreviewStage(this, stateToString(state));
        }

        public void start() {
            if (state != STATE_INITING) {
                return;
            }
            listener.onPreviewError(this, stateToString(state), ERROR_NO_DEVICE,
                    "no HK camera SDK on this device to reach " + address);
        }

        public void stop() {
            state = STATE_IDLE;
        }
    }
}
