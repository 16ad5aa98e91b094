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
import ashy.earl.unstable.host.ClientState;

public class HkCameraClient extends ClientState {
    private static final String TAG = "HkCameraClient";
    public static final int STATE_INITING = ClientState.STATE_INITING;
    public static final int ERROR_NO_DEVICE = -1;
    private static HkCameraClient instance;
    private int openPreviews;

    private HkCameraClient() {
        super("hk-camera");
    }

    public static synchronized HkCameraClient getInstance() {
        if (instance == null) {
            instance = new HkCameraClient();
        }
        return instance;
    }

    public static String stateToString(int state) {
        return stateName(state);
    }

    /** Shows a camera error to the viewer as a toast, on the main thread, and keeps it. */
    public void showError(String message) {
        Log.w(TAG, "camera error: " + message);
        addError(message);
        new Handler(Looper.getMainLooper()).post(
                () -> Toast.makeText(App.getContext(), message, Toast.LENGTH_LONG).show());
    }

    private synchronized void previewOpened(boolean opened) {
        openPreviews += opened ? 1 : -1;
        setState(openPreviews > 0 ? STATE_INITING : STATE_IDLE);
    }

    @Override
    public synchronized void dumpInfo(StringBuilder b, String prefix, String suffix) {
        b.append(prefix).append("previews: ").append(openPreviews).append(suffix);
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
            // The user and password are ignored, and the address is kept only for the error
            // message.
            this.address = host + ":" + port + "/" + rtspPort;
            this.listener = listener;
            state = STATE_INITING;
            getInstance().previewOpened(true);
            listener.onPreviewStage(this, stateToString(state));
        }

        public void start() {
            if (state != STATE_INITING) {
                return;
            }
            // No stream is opened. An INITING preview always reports ERROR_NO_DEVICE and records
            // the error, and it stays INITING until stop.
            String error = "no HK camera SDK on this device to reach " + address;
            getInstance().addError(error);
            listener.onPreviewError(this, stateToString(state), ERROR_NO_DEVICE, error);
        }

        public void stop() {
            if (state == STATE_INITING) {
                getInstance().previewOpened(false);
            }
            state = STATE_IDLE;
        }
    }
}
