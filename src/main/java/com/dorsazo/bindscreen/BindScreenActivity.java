package com.dorsazo.bindscreen;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorsazo.bindscreen.banner.BannerAdapter2;
import com.dorsazo.bindscreen.banner.BannerItem;
import com.dorsazo.bindscreen.banner.BannerRotation;
import com.dorsazo.bindscreen.bind.QrCodeRequest;
import com.dorsazo.bindscreen.bind.VerifyCodeManager;
import com.dorsazo.data.ScreenInfo;
import com.dorsazo.data.ScreenState;
import com.dorsazo.screen.ScreenClient;
import com.dorsazo.screen.ScreenListener;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.youth.banner.Banner;

/**
 * Shown by BindUi while the screen is unbound: the verify code the backend gives for this screen
 * (VerifyCodeManager), the QR code of its bind link (QrCodeRequest) and the banner, whose slides
 * (BannerAdapter2) take turns. A neutral build (extra "Neutral") shows no banner.
 */
public class BindScreenActivity extends Activity implements VerifyCodeManager.Listener {
    private static final String TAG = "BindScreenActivity";
    private static final long BANNER_PERIOD_MS = 5000;
    private static final int QR_SIZE = 256;

    private TextView verifyCode;
    private ImageView qrCode;
    private Banner<BannerItem, BannerAdapter2> banner;
    private long screenId;

    private final ScreenListener screenListener = new ScreenListener() {
        @Override
        public void onScreenInfo(ScreenInfo info, String str) {
            showScreen(info);
        }

        @Override
        public void onState(ScreenState state) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_screen);
        verifyCode = findViewById(R.id.verify_code);
        qrCode = findViewById(R.id.qr_code);
        banner = findViewById(R.id.banner);
        ((TextView) findViewById(R.id.version)).setText(getIntent().getStringExtra("versionName"));

        if (getIntent().getBooleanExtra("Neutral", false)) {
            banner.setVisibility(View.GONE);
        } else {
            boolean portrait = !BannerRotation.fixedOrientation
                    && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
            banner.setAdapter(new BannerAdapter2(portrait ? BannerItem.portraitItems() : BannerItem.landscapeItems()))
                    .setLoopTime(BANNER_PERIOD_MS).start();
        }

        VerifyCodeManager.getInstance().addListener(this);
        ScreenClient.getInstance().addListener(screenListener);
        showScreen(ScreenClient.getInstance().getScreenInfo());
    }

    /**
     * The verify code and the QR code belong to the screen's id: they are asked for again once the
     * id is known, or changes.
     */
    private void showScreen(ScreenInfo info) {
        if (info == null || info.id == screenId) {
            return;
        }
        screenId = info.id;
        VerifyCodeManager.getInstance().start();
        new QrCodeRequest(info.id).call((result, error) -> {
            if (error != null) {
                Log.e(TAG, "get_wxapp_qrcode failed", (Throwable) error);
            } else if (!isDestroyed()) {
                qrCode.setImageBitmap(qrBitmap((String) result));
            }
        });
    }

    /**
     * Back in front (the one instance) as the screen is unbound again: the code it shows was used
     * up by the last bind, so a new one is asked for.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        VerifyCodeManager.getInstance().start();
    }

    @Override
    protected void onDestroy() {
        banner.stop();
        ScreenClient.getInstance().removeListener(screenListener);
        VerifyCodeManager.getInstance().removeListener(this);
        VerifyCodeManager.getInstance().cancel();
        super.onDestroy();
    }

    @Override
    public void onVerifyCodeChanged(String code) {
        verifyCode.setText(code);
    }

    @Override
    public void onVerifyException(String error) {
        verifyCode.setText(error);
    }

    private static Bitmap qrBitmap(String text) {
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE);
        } catch (WriterException e) {
            Log.e(TAG, "no QR code for " + text, e);
            return null;
        }
        int[] pixels = new int[QR_SIZE * QR_SIZE];
        for (int y = 0; y < QR_SIZE; y++) {
            for (int x = 0; x < QR_SIZE; x++) {
                pixels[y * QR_SIZE + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(pixels, QR_SIZE, QR_SIZE, Bitmap.Config.ARGB_8888);
    }
}
