/*
 * Builds a modal waiting dialog in code: a white rounded panel with an indeterminate ProgressBar
 * and a message TextView side by side. The constructor creates the views once. showMessage sets
 * the text and shows the dialog only if it is hidden, so repeated calls just update the message.
 */
package custom;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 转圈等待框：左边一个转动的 ProgressBar，右边一行提示文字，界面在代码中构建。
 */
public class ProgressDialog extends Dialog {
    private final TextView mMessageView;

    public ProgressDialog(Context context) {
        super(context);
        // This must run before setContentView, because requesting a window feature after the
        // content is set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        float density = context.getResources().getDisplayMetrics().density;
        // Sizes are given in dp and converted here; for example, 20 dp at density 2 gives 40 px of
        // padding.
        int padding = (int) (20 * density);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(8 * density);
        layout.setBackground(background);

        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        int barSize = (int) (36 * density);
        layout.addView(progressBar, new LinearLayout.LayoutParams(barSize, barSize));

        mMessageView = new TextView(context);
        mMessageView.setTextColor(Color.parseColor("#333333"));
        mMessageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textParams.leftMargin = (int) (16 * density);
        layout.addView(mMessageView, textParams);

        setContentView(layout);
        Window window = getWindow();
        if (window != null) {
            // A transparent window background lets the panel's rounded corners show instead of the
            // default dialog frame.
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }
    }

    /** 设置提示文字并显示；已显示时只更新文字 */
    public void showMessage(String message) {
        mMessageView.setText(message);
        if (!isShowing()) {
            show();
        }
    }
}
