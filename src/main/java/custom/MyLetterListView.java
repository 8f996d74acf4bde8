/*
 * Draws a vertical index bar of 27 labels, "#" then A to Z, each in an equal slice of the padded
 * height, and reports the label under the finger. onTouchEvent maps the touch y to a slice through
 * letterIndexAt, stores it in mChoose, and calls the listener only when the slice changes. onDraw
 * reads mChoose to highlight that label in blue and bold. Lifting or cancelling the touch clears
 * both the choice and the tinted background.
 */
package custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 字母索引条：从上到下画 "#"、"A"…"Z"，手指按下或滑动时把指下的字母交给监听者。
 * 字母与 PinYinUtil.getFirstPinYin 的结果一致（大写字母，其余为 "#"）。
 */
public class MyLetterListView extends View {
    private static final String[] LETTERS = {"#", "A", "B", "C", "D", "E", "F", "G", "H", "I",
            "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};

    /**
     * Receives the label text, such as "#" or "K", once each time the touched slice changes.
     */
    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);
    }

    private OnTouchingLetterChangedListener mListener;
    /** 当前按着的字母下标，-1 表示没有按着 */
    private int mChoose = -1;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MyLetterListView(Context context) {
        this(context, null);
    }

    public MyLetterListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyLetterListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        mListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        int width = getWidth();
        if (height <= 0 || width <= 0) {
            return;
        }
        // Example: 540 px of padded height gives 540 / 27 = 20 px per label.
        float cell = height / (float) LETTERS.length;
        float density = getResources().getDisplayMetrics().density;
        // Text is 80% of a slice, capped at 14 dp. At density 3 the cap is 42 px, so a 20 px slice
        // gives 16 px text.
        mPaint.setTextSize(Math.min(cell * 0.8f, 14 * density));
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        for (int i = 0; i < LETTERS.length; i++) {
            boolean chosen = i == mChoose;
            mPaint.setColor(chosen ? Color.parseColor("#1E88E5") : Color.parseColor("#666666"));
            mPaint.setTypeface(chosen ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            float centerY = getPaddingTop() + cell * i + cell / 2;
            // ascent is negative, so subtracting half of ascent plus descent moves the baseline
            // down until the glyphs are centred on centerY.
            float baseline = centerY - (fm.ascent + fm.descent) / 2;
            canvas.drawText(LETTERS[i], width / 2f, baseline, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Only the initial touch sets the tint; later moves leave it in place.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    setBackgroundColor(Color.parseColor("#40000000"));
                }
                int index = letterIndexAt(event.getY());
                // Skips the callback and the redraw while the finger stays inside one slice.
                if (index != mChoose) {
                    mChoose = index;
                    if (mListener != null) {
                        mListener.onTouchingLetterChanged(LETTERS[index]);
                    }
                    invalidate();
                }
                // Consuming the down event is what makes the later move and up events reach this
                // view.
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setBackgroundColor(Color.TRANSPARENT);
                // -1 matches no label, so the next draw highlights nothing and the next touch
                // always counts as a change.
                mChoose = -1;
                invalidate();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /** 纵坐标 y 处的字母下标，超出上下边时取第一个或最后一个 */
    private int letterIndexAt(float y) {
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (height <= 0) {
            // Before layout, or when padding leaves no room, every touch maps to "#".
            return 0;
        }
        // Example: height 540, top padding 0 and y = 95 give 95 / 540 * 27 = 4.75, which truncates
        // to 4, label "D". Touches above the top or below the bottom clamp to "#" or "Z".
        int index = (int) ((y - getPaddingTop()) / height * LETTERS.length);
        if (index < 0) {
            index = 0;
        } else if (index >= LETTERS.length) {
            index = LETTERS.length - 1;
        }
        return index;
    }
}
