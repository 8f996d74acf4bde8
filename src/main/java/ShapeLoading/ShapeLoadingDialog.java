/*
 * Builds a rounded white card in code, with an animated shape on top and a line of text below, and
 * sets it as the dialog content on a transparent window. Only the text is exposed for callers to
 * change. The inner view drives its own animation with a self-reposting Runnable that runs while
 * the view is attached to a window.
 */
package ShapeLoading;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 加载框：上面一个轮流变换的图形（圆、方、三角），下面一行提示文字，界面在代码中构建。
 */
public class ShapeLoadingDialog extends Dialog {
    private final TextView mLoadingText;

    public ShapeLoadingDialog(Context context) {
        super(context);
        // Window features must be requested before setContentView, which comes later in this
        // constructor.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        float density = context.getResources().getDisplayMetrics().density;
        // Sizes are given in dp and scaled by density; at density 2 the padding is 40px vertically
        // and 80px horizontally.
        int padding = (int) (20 * density);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setPadding(padding * 2, padding, padding * 2, padding);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(8 * density);
        layout.setBackground(background);

        int shapeSize = (int) (32 * density);
        layout.addView(new ShapeView(context), new LinearLayout.LayoutParams(shapeSize, shapeSize));

        mLoadingText = new TextView(context);
        mLoadingText.setTextColor(Color.parseColor("#333333"));
        mLoadingText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textParams.topMargin = (int) (12 * density);
        layout.addView(mLoadingText, textParams);

        setContentView(layout);
        Window window = getWindow();
        if (window != null) {
            // Makes the window itself transparent, so only the card's rounded white fill is
            // visible.
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }
    }

    public void setLoadingText(CharSequence text) {
        mLoadingText.setText(text);
    }

    /** 显示在窗口上时每隔一段时间换一种图形和颜色 */
    private static class ShapeView extends View {
        private static final long INTERVAL = 400;
        private static final int[] COLORS = {
                Color.parseColor("#E53935"), Color.parseColor("#1E88E5"), Color.parseColor("#FB8C00")};
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path mPath = new Path();
        /**
         * Index 0, 1 or 2 selects circle, square or triangle, and also the colour at the same
         * index in COLORS.
         */
        private int mShape = 0;
        private final Runnable mNext = new Runnable() {
            @Override
            public void run() {
                mShape = (mShape + 1) % 3;
                invalidate();
                // Posting itself again keeps the cycle going every 400 ms until removeCallbacks
                // stops it.
                postDelayed(this, INTERVAL);
            }
        };

        ShapeView(Context context) {
            super(context);
            mPaint.setStyle(Paint.Style.FILL);
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // The first change comes one interval after attach, so shape 0 is shown first.
            postDelayed(mNext, INTERVAL);
        }

        @Override
        protected void onDetachedFromWindow() {
            // Stops the repost loop once the view leaves its window, so it does not keep running
            // for a detached view.
            removeCallbacks(mNext);
            super.onDetachedFromWindow();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth();
            float h = getHeight();
            mPaint.setColor(COLORS[mShape]);
            switch (mShape) {
                case 0:
                    canvas.drawCircle(w / 2, h / 2, Math.min(w, h) / 2, mPaint);
                    break;
                case 1:
                    // A square inset 10% from each edge, smaller than the circle, which spans the
                    // full width.
                    canvas.drawRect(w * 0.1f, h * 0.1f, w * 0.9f, h * 0.9f, mPaint);
                    break;
                default:
                    mPath.reset();
                    // Triangle with its apex at top centre and its base along the bottom edge.
                    mPath.moveTo(w / 2, 0);
                    mPath.lineTo(w, h);
                    mPath.lineTo(0, h);
                    mPath.close();
                    canvas.drawPath(mPath, mPaint);
                    break;
            }
        }
    }
}
