/*
 * Runs a camera preview under a scan-box overlay and feeds frames to a subclass decoder one at a
 * time, reporting brightness changes, results and camera errors through a Delegate. Preview starts
 * only once startCamera has opened the camera and surfaceCreated has marked the surface ready, in
 * whichever order these happen, through startPreviewIfReady. The volatile flags mSpotAble and
 * mDecoding gate recognition: onPreviewFrame sets mDecoding before handing a frame to a
 * single-thread executor, and the main-thread post that delivers the result clears it. setDelegate
 * should come before startCamera so open errors are reported, and onDestroy ends use.
 */
package com.example.qrcode.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 扫码视图：打开摄像头预览，把预览帧（NV21，前 width*height 字节是亮度）交给子类识别，
 * 识别到的文字在主线程交给 Delegate。
 * <p>
 * 帧的入口是 {@link #onPreviewFrame(byte[], Camera)}：摄像头通过预览回调调用它，没有摄像头画面时
 * （例如在宿主上运行）也可以直接把一帧交给它。识别在后台线程进行，结果经主线程的 Handler 送出，
 * 所以调用方要让主线程的消息队列跑起来才能收到结果。
 */
public abstract class QRCodeView extends FrameLayout implements Camera.PreviewCallback, SurfaceHolder.Callback {
    private static final String TAG = QRCodeView.class.getSimpleName();
    /** 亮度检测的间隔 */
    private static final long AMBIENT_BRIGHTNESS_INTERVAL = 1000;
    /** 平均亮度低于此值认为环境太暗 */
    private static final int AMBIENT_BRIGHTNESS_DARK = 60;

    /**
     * Every callback is made directly except onScanQRCodeSuccess, which is posted to the main
     * thread; the brightness callback runs on whatever thread calls onPreviewFrame.
     */
    public interface Delegate {
        /** 识别到二维码，result 为其中的文字 */
        void onScanQRCodeSuccess(String result);

        /** 环境亮度由亮变暗或由暗变亮 */
        void onCameraAmbientBrightnessChanged(boolean isDark);

        /** 打开摄像头失败 */
        void onScanQRCodeOpenCameraError();
    }

    private Delegate mDelegate;
    private Camera mCamera;
    /**
     * Set by startCamera before the camera is opened, and read by getDisplayOrientation to look up
     * that camera's facing and sensor angle.
     */
    private int mCameraId = 0;
    /**
     * The preview size read back once parameters are set; it is 0 until a camera is set up, and
     * then onPreviewFrame asks the frame's camera instead.
     */
    private int mPreviewWidth;
    private int mPreviewHeight;
    /**
     * Track whether the surface is ready and whether preview is running, so startPreviewIfReady
     * starts preview once and releaseCamera stops it only while it runs.
     */
    private boolean mSurfaceReady = false;
    private boolean mPreviewing = false;
    /** 是否在识别：startSpotAndShowRect 打开，stopSpot / stopCamera 关闭 */
    private volatile boolean mSpotAble = false;
    /** 一次只识别一帧，识别期间到来的帧丢弃 */
    private volatile boolean mDecoding = false;
    /** 上次检测亮度的时间，初值使第一帧就检测 */
    private long mLastAmbientCheckTime = -AMBIENT_BRIGHTNESS_INTERVAL;
    /**
     * Null means no brightness has been reported yet, so the first check always notifies the
     * Delegate, dark or not.
     */
    private Boolean mIsDark = null;

    /**
     * Bound to the main looper whatever thread builds the view, so decode results always land on
     * the main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Created lazily by the first frame that is decoded, and shut down and dropped by onDestroy; a
     * later frame would create a new one.
     */
    private ExecutorService mDecodeExecutor;
    private final SurfaceView mSurfaceView;
    private final ScanBoxView mScanBoxView;

    public QRCodeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QRCodeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mSurfaceView = new SurfaceView(context);
        mSurfaceView.getHolder().addCallback(this);
        addView(mSurfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Added after the SurfaceView, so FrameLayout draws it on top of the preview; it stays
        // hidden until startSpotAndShowRect.
        mScanBoxView = new ScanBoxView(context);
        mScanBoxView.setVisibility(View.INVISIBLE);
        addView(mScanBoxView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    /**
     * 打开后置摄像头（没有后置时用第一个）并开始预览；已打开时不做任何事。
     * 打开失败时通知 Delegate.onScanQRCodeOpenCameraError。
     */
    public void startCamera() {
        if (mCamera != null) {
            return;
        }
        mCameraId = findBackCameraId();
        try {
            mCamera = Camera.open(mCameraId);
        } catch (Exception e) {
            Log.e(TAG, "open camera failed: " + e.getMessage());
            mCamera = null;
        }
        if (mCamera == null) {
            if (mDelegate != null) {
                mDelegate.onScanQRCodeOpenCameraError();
            }
            return;
        }
        try {
            Camera.Parameters parameters = mCamera.getParameters();
            List<String> focusModes = parameters.getSupportedFocusModes();
            // Continuous focus is set only when listed as supported, because an unsupported mode
            // makes setParameters fail.
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                mCamera.setParameters(parameters);
            }
            Camera.Size size = mCamera.getParameters().getPreviewSize();
            mPreviewWidth = size.width;
            mPreviewHeight = size.height;
            mCamera.setDisplayOrientation(getDisplayOrientation());
            mCamera.setPreviewCallback(this);
        } catch (Exception e) {
            Log.e(TAG, "set up camera failed: " + e.getMessage());
            // Any setup failure releases the half-configured camera, so a later startCamera starts
            // again from nothing.
            releaseCamera();
            if (mDelegate != null) {
                mDelegate.onScanQRCodeOpenCameraError();
            }
            return;
        }
        // If the surface is not ready yet, nothing starts now and surfaceCreated finishes the job.
        startPreviewIfReady();
    }

    /** 显示扫描框并开始识别 */
    public void startSpotAndShowRect() {
        mScanBoxView.setVisibility(View.VISIBLE);
        mSpotAble = true;
    }

    /** 停止识别（预览照常） */
    public void stopSpot() {
        // The scan box stays visible; a decode already running still completes, but its result is
        // dropped on delivery.
        mSpotAble = false;
    }

    /** 停止识别、关闭预览并释放摄像头 */
    public void stopCamera() {
        stopSpot();
        mScanBoxView.setVisibility(View.INVISIBLE);
        releaseCamera();
    }

    /** 页面销毁时调用：释放摄像头和识别线程，不再回调 Delegate */
    public void onDestroy() {
        // Order matters: stopCamera ends frames first, then the delegate is cleared so no late
        // callback fires.
        stopCamera();
        mDelegate = null;
        if (mDecodeExecutor != null) {
            // shutdownNow interrupts a running decode; any result it still posts is dropped
            // because mDelegate is now null.
            mDecodeExecutor.shutdownNow();
            mDecodeExecutor = null;
        }
        mMainHandler.removeCallbacksAndMessages(null);
        // The pending post that would have cleared mDecoding may just have been removed, so it is
        // reset here; otherwise no frame would ever be decoded again.
        mDecoding = false;
    }

    /**
     * 预览帧入口。data 为 NV21 数据（至少 宽*高 字节的亮度），宽高取摄像头的预览尺寸。
     * 只在识别打开、且上一帧已识别完时处理；结果在主线程交给 Delegate。
     */
    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        // Frames are dropped, not queued, while recognition is off or a decode is in flight.
        if (!mSpotAble || mDecoding || data == null) {
            return;
        }
        int width = mPreviewWidth;
        int height = mPreviewHeight;
        // A frame fed without a camera needs mPreviewWidth and mPreviewHeight already set; with a
        // null camera and no size, the frame is dropped.
        if ((width <= 0 || height <= 0) && camera != null) {
            try {
                Camera.Size size = camera.getParameters().getPreviewSize();
                width = size.width;
                height = size.height;
            } catch (Exception e) {
                return;
            }
        }
        // Only the luminance plane is read, so width*height bytes are enough: a 640x480 frame
        // needs at least 307200 of its 460800 NV21 bytes.
        if (width <= 0 || height <= 0 || data.length < width * height) {
            return;
        }
        // Brightness is sampled only on frames that go on to be decoded, so it is not checked
        // while recognition is off.
        checkAmbientBrightness(data, width, height);
        if (mDecodeExecutor == null) {
            mDecodeExecutor = Executors.newSingleThreadExecutor();
        }
        // Set on the calling thread before the task is submitted, so a frame that arrives while
        // the task is starting is already rejected.
        mDecoding = true;
        final int frameWidth = width;
        final int frameHeight = height;
        mDecodeExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String result = null;
                try {
                    result = processData(data, frameWidth, frameHeight);
                } catch (Exception e) {
                    Log.e(TAG, "decode failed: " + e.getMessage());
                }
                final String text = result;
                // Posted even when there is no result or the decoder threw, because this post is
                // the only place that clears mDecoding.
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mDecoding = false;
                        // stopSpot 之后到达的结果不再上报
                        if (!TextUtils.isEmpty(text) && mSpotAble && mDelegate != null) {
                            mDelegate.onScanQRCodeSuccess(text);
                        }
                    }
                });
            }
        });
    }

    /**
     * 识别一帧，在后台线程调用。
     *
     * @return 识别到的文字，没有识别到时返回 null
     */
    protected abstract String processData(byte[] data, int width, int height);

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Preview starts here when the camera was opened before the surface existed.
        mSurfaceReady = true;
        startPreviewIfReady();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera stays open while the surface is gone; the next surfaceCreated restarts
        // preview because mPreviewing is reset.
        mSurfaceReady = false;
        if (mCamera != null && mPreviewing) {
            try {
                mCamera.stopPreview();
            } catch (Exception e) {
                Log.e(TAG, "stop preview failed: " + e.getMessage());
            }
            mPreviewing = false;
        }
    }

    private void startPreviewIfReady() {
        // These guards make repeated calls harmless and let both startCamera and surfaceCreated
        // call it.
        if (mCamera == null || !mSurfaceReady || mPreviewing) {
            return;
        }
        try {
            mCamera.setPreviewDisplay(mSurfaceView.getHolder());
            mCamera.startPreview();
            mPreviewing = true;
        } catch (Exception e) {
            Log.e(TAG, "start preview failed: " + e.getMessage());
            releaseCamera();
            if (mDelegate != null) {
                mDelegate.onScanQRCodeOpenCameraError();
            }
        }
    }

    private void releaseCamera() {
        if (mCamera == null) {
            return;
        }
        try {
            // The callback is cleared before stopping, so no further frame reaches onPreviewFrame.
            mCamera.setPreviewCallback(null);
            if (mPreviewing) {
                mCamera.stopPreview();
            }
        } catch (Exception e) {
            Log.e(TAG, "stop camera failed: " + e.getMessage());
        }
        // Release runs even when the stop calls threw.
        mCamera.release();
        mCamera = null;
        mPreviewing = false;
    }

    private int findBackCameraId() {
        int count = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return i;
            }
        }
        return 0;
    }

    /** 预览画面的旋转角度，使画面与屏幕方向一致 */
    private int getDisplayOrientation() {
        int degrees = 0;
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            switch (wm.getDefaultDisplay().getRotation()) {
                case Surface.ROTATION_90:
                    degrees = 90;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
                    break;
                default:
                    break;
            }
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        if (mCameraId < Camera.getNumberOfCameras()) {
            Camera.getCameraInfo(mCameraId, info);
        } else {
            // 没有摄像头信息时按常见的后置摄像头（传感器横放 90°）处理
            info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
            info.orientation = 90;
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // The front image is mirrored, so the angle runs the other way: orientation 270 with
            // display rotation 90 gives (270+90)%360=0, then (360-0)%360=0.
            int result = (info.orientation + degrees) % 360;
            return (360 - result) % 360;
        }
        // For a back camera, sensor angle 90 with display rotation 0 gives 90, and with rotation
        // 270 gives (90-270+360)%360=180.
        return (info.orientation - degrees + 360) % 360;
    }

    /** 每隔一段时间取亮度平均值，亮暗状态变化时通知 Delegate */
    private void checkAmbientBrightness(byte[] data, int width, int height) {
        // Runs on the frame thread and may call the Delegate directly from there.
        long now = SystemClock.uptimeMillis();
        if (now - mLastAmbientCheckTime < AMBIENT_BRIGHTNESS_INTERVAL) {
            return;
        }
        mLastAmbientCheckTime = now;
        long sum = 0;
        int samples = 0;
        // Samples about 10000 luminance bytes: 640x480 gives step 307200/10000=30 and 10240
        // samples, while frames under 10000 pixels use every byte.
        int step = Math.max(1, (width * height) / 10000);
        for (int i = 0; i < width * height; i += step) {
            // Masking with 0xff reads the signed byte as luminance from 0 to 255.
            sum += data[i] & 0xff;
            samples++;
        }
        boolean isDark = samples > 0 && sum / samples < AMBIENT_BRIGHTNESS_DARK;
        // Only the first check or a change from the last reported state reaches the Delegate.
        if (mIsDark == null || mIsDark != isDark) {
            mIsDark = isDark;
            if (mDelegate != null) {
                mDelegate.onCameraAmbientBrightnessChanged(isDark);
            }
        }
    }

    /** 扫描框：居中的正方形，框外半透明遮罩，四角加粗 */
    private static class ScanBoxView extends View {
        private final Paint mMaskPaint = new Paint();
        private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mCornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        ScanBoxView(Context context) {
            super(context);
            float density = context.getResources().getDisplayMetrics().density;
            mMaskPaint.setColor(Color.parseColor("#66000000"));
            mBorderPaint.setColor(Color.WHITE);
            mBorderPaint.setStyle(Paint.Style.STROKE);
            mBorderPaint.setStrokeWidth(density);
            mCornerPaint.setColor(Color.parseColor("#1E88E5"));
            mCornerPaint.setStyle(Paint.Style.FILL);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int w = getWidth();
            int h = getHeight();
            if (w == 0 || h == 0) {
                return;
            }
            // The box side is two thirds of the shorter edge, centred: a 1080x1920 view gives side
            // 720, left 180, top 600, right 900 and bottom 1320.
            int side = Math.min(w, h) * 2 / 3;
            int left = (w - side) / 2;
            int top = (h - side) / 2;
            int right = left + side;
            int bottom = top + side;
            // Four mask strips surround the box, full-width bands above and below and side strips
            // only at box height, so no strip overlaps another or the box.
            canvas.drawRect(0, 0, w, top, mMaskPaint);
            canvas.drawRect(0, top, left, bottom, mMaskPaint);
            canvas.drawRect(right, top, w, bottom, mMaskPaint);
            canvas.drawRect(0, bottom, w, h, mMaskPaint);
            canvas.drawRect(left, top, right, bottom, mBorderPaint);
            float len = side / 10f;
            float thick = getResources().getDisplayMetrics().density * 3;
            // Each corner is two rectangles forming an L, each arm a tenth of the side long (72
            // for side 720) and 3dp thick.
            canvas.drawRect(left, top, left + len, top + thick, mCornerPaint);
            canvas.drawRect(left, top, left + thick, top + len, mCornerPaint);
            canvas.drawRect(right - len, top, right, top + thick, mCornerPaint);
            canvas.drawRect(right - thick, top, right, top + len, mCornerPaint);
            canvas.drawRect(left, bottom - thick, left + len, bottom, mCornerPaint);
            canvas.drawRect(left, bottom - len, left + thick, bottom, mCornerPaint);
            canvas.drawRect(right - len, bottom - thick, right, bottom, mCornerPaint);
            canvas.drawRect(right - thick, bottom - len, right, bottom, mCornerPaint);
        }
    }
}
