/*
 * Runs a full-screen QR scanner over a ZXingView, registering itself as the view's delegate. The
 * camera and detection start in onStart, the camera stops in onStop, and the view is released in
 * onDestroy. A decode vibrates, stops detection and finishes with RESULT_OK and the text under
 * QR_SCAN_RESULT. The cancel button and a camera-open error both finish with RESULT_CANCELED and
 * an empty string. Back, menu, volume and similar keys are swallowed, so the screen is left only
 * through a scan or cancel.
 */
package com.example.misrobot.futuredoctor.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.example.misrobot.futuredoctor.Base.BaseActivity;
import com.example.misrobot.futuredoctor.R;
import com.example.qrcode.core.QRCodeView;
import com.example.qrcode.zxing.ZXingView;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_qr_code)
public class QRActivity extends BaseActivity implements QRCodeView.Delegate {
    /**
     * Extras key under which callers read the scanned text.
     */
    public static final String QR_SCAN_RESULT = "QRCodeResult";
    @ViewInject(R.id.zbarview)
    private ZXingView mZBarView;
    @ViewInject(R.id.tv_title)
    private TextView mTextViewTitle;
    @ViewInject(R.id.btn_cancel_scan)
    private Button mButtonCancel;
    private final String TAG = QRActivity.class.getName();
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initData();
        initView();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Starts in onStart and stops in onStop, so the camera runs only while the activity is
        // visible and restarts when it returns.
        mZBarView.startCamera();
        mZBarView.startSpotAndShowRect(); // 显示扫描框，并开始识别
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        mZBarView.stopCamera();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        mZBarView.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void initView() {
        mZBarView.setDelegate(this);
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void exceptionExitSave() {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // These keys never reach super, so Back does not close the scanner, and the volume keys do
        // not change the volume.
        if (keyCode == KeyEvent.KEYCODE_HOME
                || keyCode == KeyEvent.KEYCODE_MENU
                || keyCode == KeyEvent.KEYCODE_BACK
                || keyCode == KeyEvent.KEYCODE_VOLUME_UP
                || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE
                || keyCode == KeyEvent.KEYCODE_APP_SWITCH) {
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onScanQRCodeSuccess(String result) {
        vibrate();
        // Detection is stopped before finishing, so no second result arrives while the activity
        // closes.
        mZBarView.stopSpot();
        Intent resultIntent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString(QR_SCAN_RESULT, result);
        resultIntent.putExtras(bundle);
        // QRActivity declares no RESULT_OK of its own, so this is Activity.RESULT_OK.
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    @Override
    public void onCameraAmbientBrightnessChanged(boolean isDark) {
    }

    @Override
    public void onScanQRCodeOpenCameraError() {
        // A camera failure is reported to the caller exactly like a user cancel.
        cancel(null);
    }


    private void vibrate() {
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // A 200 ms buzz confirms the scan.
        vibrator.vibrate(200);
    }

    @Event(value = R.id.btn_cancel_scan)
    private void cancel(View view) {
        Intent resultIntent = new Intent();
        Bundle bundle = new Bundle();
        // The extra is always present, so a caller reading QR_SCAN_RESULT after a cancel gets ""
        // rather than null.
        bundle.putString(QR_SCAN_RESULT, "");
        resultIntent.putExtras(bundle);
        setResult(RESULT_CANCELED, resultIntent);
        finish();
    }
}
