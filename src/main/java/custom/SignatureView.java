/*
 * Records finger strokes into one Path and draws it with a black, round-capped stroke. On touch,
 * down starts a sub-path, moves add smoothed curve segments, and up ends the stroke with a line to
 * the lift point. clearCanvas empties the path, and getSignatureBitmap renders it onto a white
 * bitmap the size of the view. mHasDraw tracks whether anything has been added since the last
 * clear.
 */
package custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 手写签名板：按手指轨迹画线，可清空，可导出为白底图片。
 */
public class SignatureView extends View {
    /**
     * Converted to pixels in the constructor; for example, 3 dp at density 2 is 6 px.
     */
    private static final float STROKE_WIDTH_DP = 3f;
    /** 手指移动小于此距离（像素）时不加新线段 */
    private static final float TOUCH_TOLERANCE = 2f;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private float mLastX;
    private float mLastY;
    /** 是否画过内容 */
    private boolean mHasDraw = false;

    public SignatureView(Context context) {
        this(context, null);
    }

    public SignatureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SignatureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(STROKE_WIDTH_DP * context.getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(mPath, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    // Keeps scrolling parents from taking over the gesture while the user is
                    // signing.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                mPath.moveTo(x, y);
                mLastX = x;
                mLastY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                // Small moves do not update the last point, so they add up until one axis reaches
                // 2 px. Example: from (100,100), a move to (101,101) is ignored, while (103,100)
                // adds a curve ending at (101.5,100).
                if (Math.abs(x - mLastX) >= TOUCH_TOLERANCE || Math.abs(y - mLastY) >= TOUCH_TOLERANCE) {
                    // 以上一点和本点的中点为终点画二次曲线，笔画更平滑
                    mPath.quadTo(mLastX, mLastY, (x + mLastX) / 2, (y + mLastY) / 2);
                    mLastX = x;
                    mLastY = y;
                    mHasDraw = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                // 点一下也留下一个点（圆头画笔）
                mPath.lineTo(x, y);
                mHasDraw = true;
                break;
            default:
                // Other actions, such as ACTION_CANCEL, go to the superclass and trigger no
                // redraw.
                return super.onTouchEvent(event);
        }
        invalidate();
        return true;
    }

    /** 是否已签名 */
    public boolean hasDrawView() {
        return mHasDraw;
    }

    /** 清空签名 */
    public void clearCanvas() {
        mPath.reset();
        mHasDraw = false;
        invalidate();
    }

    /** 以视图大小导出签名：白底黑字 */
    public Bitmap getSignatureBitmap() {
        // Math.max keeps the bitmap at least 1x1, since createBitmap rejects a zero width or
        // height, as happens before layout.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A new ARGB_8888 bitmap starts fully transparent, so the white fill gives the exported
        // image an opaque background.
        canvas.drawColor(Color.WHITE);
        canvas.drawPath(mPath, mPaint);
        return bitmap;
    }
}
