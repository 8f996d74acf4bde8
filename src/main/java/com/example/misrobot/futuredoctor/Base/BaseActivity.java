/*
 * Serves as the common base for the app's activities. On creation it hides the title bar, makes
 * the status bar translucent, registers the activity with the shared BaseApplication and restores
 * the saved font scale; on destroy it unregisters the activity. Most helpers forward to
 * BaseApplication, which holds shared state such as font scale, server addresses, configuration
 * JSON and user info, so every activity sees the same values. Subclasses supply initView, initData
 * and exceptionExitSave, and exceptionExitSave runs on every onStop. The class also hides the soft
 * keyboard on taps outside a focused EditText, keeps the navigation bar hidden, rescales text
 * across a view tree, and sends file uploads and account registration over HTTP with OkHttpUtils.
 */
package com.example.misrobot.futuredoctor.Base;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.example.misrobot.futuredoctor.Bean.GlobalInfoBean;
import com.example.misrobot.futuredoctor.R;
import com.example.misrobot.futuredoctor.Response.IpConfResponse;
import com.example.misrobot.futuredoctor.Response.UpLoadFileResponse;
import com.example.utils.DateTimeUtils;
import com.example.utils.FilePathUtil;
import com.example.utils.LogUtils;
import com.example.utils.SDCardUtils;
import com.example.utils.ShareData;
import com.example.utils.StringUtils;
import com.google.gson.Gson;
import com.tbruyelle.rxpermissions.RxPermissions;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Map;

import http.OkHttpUtils;
import http.callback.StringCallback;
import okhttp3.Call;
import okhttp3.MediaType;

import com.afollestad.materialdialogs.MaterialDialog;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.x;

public abstract class BaseActivity extends AppCompatActivity {
    private static final String TAG = BaseActivity.class.getName();
    private Context mContext = null;
    /**
     * Blue style used as a marker. The private showCrouton compares the style by reference with
     * this instance to decide whether to show the app name with the never-ending configuration.
     */
    private static final Style INFINITE = new Style.Builder()
            .setBackgroundColorValue(Style.holoBlueLight)
            .build();

    // -1: 一直显示
    private static final de.keyboardsurfer.android.widget.crouton.Configuration CONFIGURATION_INFINITE = new de.keyboardsurfer.android.widget.crouton.Configuration.Builder()
            .setDuration(de.keyboardsurfer.android.widget.crouton.Configuration.DURATION_INFINITE)
            .build();

    protected abstract void initView();

    protected abstract void initData();

    /**
     * Called by onStop before super.onStop, so each subclass saves its state every time the
     * activity stops.
     */
    protected abstract void exceptionExitSave();

    /**
     * Font size keys, as passed to initFont, setFont and updateFontInfo. NOT_SET (-1) makes
     * initFont and setFont return without changing anything, and getFontKey returns it for a scale
     * that matches no index.
     */
    public static final int NOT_SET_FONT_SIZE_KEY = (-1);
    public static final int TINY_FONT_SIZE_KEY = 0;
    public static final int NORMAL_FONT_SIZE_KEY = 1;
    public static final int LARGE_FONT_SIZE_KEY = 2;
    public static final int HUGE_FONT_SIZE_KEY = 3;

    /**
     * Scale factors that match the keys above one to one. getFontKey maps back by exact float
     * comparison, which holds for these constants and for their String.valueOf round trip through
     * shared preferences.
     */
    public static final float TINY_FONT_INDEX = 0.75f;
    public static final float NORMAL_FONT_INDEX = 1.0f;
    public static final float LARGE_FONT_INDEX = 1.25f;
    public static final float HUGE_FONT_INDEX = 1.5f;

    public final static int REQUEST_CODE_SETTING = 1;                  //权限动态设置相关

    //控件公用的变量
    private View mDecorView = null;                             //在BaseActivity每个继承活动中都有
    private InputMethodManager mInputMethodManager = null;      //在BaseActivity每个继承活动中都有
    private Resources mRes = null;                              //全局上下文管理器
    private BaseApplication mBaseApp = null;                    //应用实例
    private SDCardUtils mSDCardUtils = null;                    //SD卡工具类
    private LogUtils mLog = null;                               //日志工具

    /**
     * Set only when a crouton is shown with the INFINITE style.
     */
    private Crouton mInfiniteCrouton = null;//一直显示的提示框

    /**
     * Shared preferences key under which the font scale is saved as a string such as "1.25".
     */
    public static final String FONT_INFO_KEY = "FontInfo";
    /**
     * Current scale factor (one of the *_FONT_INDEX values), not a key. updateSizeOnView divides
     * by it to recover each view's unscaled size, so it must describe the scale the views
     * currently show.
     */
    private float mCurFontIndex;

    /**
     * Created lazily by getPermissions and then reused for this activity.
     */
    private RxPermissions mPermissions = null;                  //权限设置相关

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 1)不显示标题栏(程序的名字)
        this.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        // 2)将注解与BaseActivity关联
        x.view().inject(this);
        // 3)创建UI上下文管理器
        mRes = getApplicationContext().getResources();
        // 4)获取BaseApplication实例对象
        mBaseApp = BaseApplication.getInstance();
        // 5)获取输入法管理器对象
        mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // 6)初始化界面
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);//软键盘弹出时平移界面
        // 7)透明化界面
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // 8)初始化Context
        mContext = this;
        // 9)将Activity塞入BaseApplication的List<Activity>中
        mBaseApp.addActivity(this);
        // 10)初始化字号大小
        String localFontIndex = getLocalFontScale();
        // With no saved value, 1.0 is used in the application but nothing is written to
        // preferences. A stored value is parsed with Float.valueOf, which throws
        // NumberFormatException for non-numeric text, and is then written back through the
        // application's scale.
        if (localFontIndex == null) {
            mCurFontIndex = BaseActivity.NORMAL_FONT_INDEX;
            setFontScale(mCurFontIndex);
        } else {
            mCurFontIndex = Float.valueOf(localFontIndex);
            setFontScale(mCurFontIndex);
            setLocalFontScale();
        }
        // 11)活动的数据初始化
        init();
    }

    /**
     * Runs last in onCreate, after mBaseApp is assigned, and copies the application's shared SD
     * card and log helpers into this activity.
     */
    private void init() {
        // 1)获取SD卡工具类
        mSDCardUtils = mBaseApp.getSdCardUtils();
        // 2)获取日志工具：输出Log日志
        mLog = mBaseApp.getLog();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 1)退出并销毁活动时候，从BaseApplication的List<Activity>销毁
        mBaseApp.removeActivity(this);
    }

    @Override
    protected void onStop() {
        // exceptionExitSave runs before the framework's own stop handling.
        exceptionExitSave();
        super.onStop();
    }

    /**
     * <T> boolean checkData(T t)
     *
     * @param t 泛型
     * @return 数据为null或为空时返回true
     */
    public <T> boolean checkData(T t) {
        // Delegates to the application's checker; true means the value is null or empty.
        return mBaseApp.mCheckData.isNullOrEmpty(t);
    }

    /**
     * void showDialog(String msg)
     *
     * @param msg 需要在弹窗显示的消息
     */
    public void showDialog(String msg) {
        // The dialog and toast helpers below pass this activity as the context to BaseApplication.
        // materialDialogDismiss takes no dialog argument, so the application decides which dialog
        // to close.
        mBaseApp.showDialog(this, msg);
    }

    /**
     * void showToast(int strId)
     *
     * @param strId 需要在弹窗显示的消息的ID
     */
    public void showToast(int strId) {
        mBaseApp.showToast(this, strId);
    }

    public void showToast(String msg) {
        mBaseApp.showToast(this, msg);
    }

    /**
     * 两个按键的弹窗
     */
    public void showMaterialTwoButtonDialog(String title, String content, MaterialDialog.SingleButtonCallback okCallback,
                                            MaterialDialog.SingleButtonCallback cancellCallback) {
        mBaseApp.showMaterialTwoButtonDialog(this, title, content, okCallback, cancellCallback);
    }

    /**
     * 系统函数：进度条的功能
     *
     * @param title      标题
     * @param content    内容
     * @param horizontal 是否为水平进度条
     */
    public void showIndeterminateProgressDialog(@NonNull String title, @NonNull String content, boolean horizontal) {
        mBaseApp.showIndeterminateProgressDialog(this, title, content, horizontal);
    }

    /**
     * 取消弹窗
     */
    public void materialDialogDismiss() {
        mBaseApp.materialDialogDismiss();
    }

    public void exitProgram() {
        // Delegates shutdown to the application, which also holds the list of activities
        // registered in onCreate.
        mBaseApp.exit();
    }

    /**
     * 提示框，用户点击某个按钮之后，出现的提示框。
     *
     * @param msg 需要在弹窗显示的消息
     */
    public void showCrouton(String msg) {
        // Every message sent through this entry uses the ALERT style and the default
        // configuration, so it disappears on its own after the library's default duration.
        final Style croutonStyle = Style.ALERT;
        if (null != croutonStyle) {
            showBuiltInCrouton(croutonStyle, msg);
        }
    }

    /**
     * 原理为展示模式改为DEFAULT
     */
    private void showBuiltInCrouton(final Style croutonStyle, String msg) {
        showCrouton(msg, croutonStyle, de.keyboardsurfer.android.widget.crouton.Configuration.DEFAULT);
    }

    /**
     * 配置Crouton的文本，样式，动画效果
     *
     * @param croutonText   文本内容
     * @param croutonStyle  文本显示样式
     * @param configuration Crouton的显示效果
     */
    private void showCrouton(String croutonText, Style croutonStyle, de.keyboardsurfer.android.widget.crouton.Configuration configuration) {
        // Reference comparison: only the INFINITE instance itself counts. In that case the shown
        // text is the app name instead of croutonText, and the display never times out.
        final boolean infinite = INFINITE == croutonStyle;
        final Crouton crouton = Crouton.makeText(this, infinite ? getString(R.string.app_name) : croutonText,
                croutonStyle);
        if (infinite) {
            mInfiniteCrouton = crouton;
        }
        crouton.setConfiguration(infinite ? CONFIGURATION_INFINITE : configuration).show();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Re-applies immersive mode each time the window gains focus, for example after a dialog
        // closes.
        if (hasWindowFocus()) {
            hideNavigationKey();
        }
    }

    /**
     * 点击EditText之外的地方关闭键盘，点击EditText则输入
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN is checked, once per gesture. If the focused view is an EditText and
        // the touch lies outside it, the keyboard and the navigation bar are hidden, and the event
        // is then dispatched normally.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isShouldHideInput(v, ev)) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    hideNavigationKey();
                }
            }
            return super.dispatchTouchEvent(ev);
        }
        // Other actions go to the window first and fall back to the activity's onTouchEvent when
        // no view consumes them.
        if (getWindow().superDispatchTouchEvent(ev)) {
            return true;
        }
        return onTouchEvent(ev);
    }

    /**
     * 判断点击事件是否发生在当前获得焦点的EditText之外
     *
     * @param v     当前获得焦点的View
     * @param event 点击的事件
     * @return true: 焦点在EditText上且点击位置在其区域之外
     */
    public boolean isShouldHideInput(View v, MotionEvent event) {
        // Bounds come from getLocationInWindow and are compared with the event's x and y, with the
        // edges exclusive. For example, an EditText at (100, 200) sized 300x50 keeps a tap at
        // (150, 220), since 200<220<250, but hides the keyboard for one at (150, 260).
        if (v != null && (v instanceof EditText)) {
            int[] leftTop = {0, 0};
            //获取输入框当前的location位置
            v.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            if (event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom) {
                // 点击的是输入框区域，保留点击EditText的事件
                return false;
            } else {
                return true;
            }
        }
        // A focused view that is not an EditText, or no focus at all, never hides the keyboard.
        return false;
    }

    private void hideNavigationKey() {
        // Sticky immersive flags hide the navigation bar and lay content out as if it were absent.
        // A swipe reveals the bar briefly, and it hides again without another call.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * 显示导航栏
     */
    private void showNavigationKey() {
        mDecorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    /**
     * 自定义的Toast
     *
     * @param msg 弹窗的消息
     */
    public void CustomToast(String msg) {
        // Short toast centred on screen instead of the default bottom position.
        Toast ToastTemp = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        ToastTemp.setGravity(Gravity.CENTER, 0, 0);
        ToastTemp.show();

    }

    @Override
    public Resources getResources() {
        // 使用默认配置，字体大小不随系统设置变化
        Resources res = super.getResources();
        // Each call resets the resources to a default Configuration, whose fontScale is 1.0, and
        // applies it with updateConfiguration. Text sizes in sp therefore ignore the system font
        // setting, and scaling is left to initFont and setFont.
        Configuration config = new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config, res.getDisplayMetrics());
        return res;
    }

    /**
     * 根据FontIndex, 初始化整个界面的字号大小
     *
     * @param viewGroup  指定对应界面的ViewGroup，如Activity第一层LinearLyaout, RatelivyLayout等
     * @param mFontIndex 指定对应的FontIndex
     */
    public void initFont(ViewGroup viewGroup, int mFontIndex) {
        // Multiplies each text view's current pixel size by the factor for the key, so it assumes
        // the sizes are still unscaled, and calling it twice compounds the scale. For example,
        // 16px with LARGE_FONT_SIZE_KEY becomes 20px. Nested ViewGroups are walked recursively,
        // and keys outside 0..3 leave sizes unchanged.
        if (mFontIndex == NOT_SET_FONT_SIZE_KEY) return;
        int count = viewGroup.getChildCount();
        for (int i = 0; i < count; ++i) {
            View view = viewGroup.getChildAt(i);
            if (view instanceof ViewGroup) {
                initFont((ViewGroup) view, mFontIndex);
            } else if ((view instanceof TextView || view instanceof Button || view instanceof EditText)) {//只针对了EditText, Button, TextView
                if (view instanceof TextView) {
                    TextView textView = (TextView) view;
                    float tSize = textView.getTextSize();
                    if (mFontIndex == TINY_FONT_SIZE_KEY) {         //小字号：0.75f
                        tSize *= BaseActivity.TINY_FONT_INDEX;
                    } else if (mFontIndex == NORMAL_FONT_SIZE_KEY) {//常规字号：1.00f
                        tSize *= BaseActivity.NORMAL_FONT_INDEX;
                    } else if (mFontIndex == LARGE_FONT_SIZE_KEY) { //大字号：1.25f
                        tSize *= BaseActivity.LARGE_FONT_INDEX;
                    } else if (mFontIndex == HUGE_FONT_SIZE_KEY) {  //巨大字号：1.5f
                        tSize *= BaseActivity.HUGE_FONT_INDEX;
                    }
                    // COMPLEX_UNIT_PX matches getTextSize, which returns pixels, so the value read
                    // and the value written use the same unit.
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, tSize);                //修改字号大小
                } else if (view instanceof Button) {
                    Button textView = (Button) view;
                    float tSize = textView.getTextSize();
                    if (mFontIndex == TINY_FONT_SIZE_KEY) {         //小字号：0.75f
                        tSize *= BaseActivity.TINY_FONT_INDEX;
                    } else if (mFontIndex == NORMAL_FONT_SIZE_KEY) {//常规字号：1.00f
                        tSize *= BaseActivity.NORMAL_FONT_INDEX;
                    } else if (mFontIndex == LARGE_FONT_SIZE_KEY) { //大字号：1.25f
                        tSize *= BaseActivity.LARGE_FONT_INDEX;
                    } else if (mFontIndex == HUGE_FONT_SIZE_KEY) {  //巨大字号：1.5f
                        tSize *= BaseActivity.HUGE_FONT_INDEX;
                    }
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, tSize);                 //修改字号大小
                } else if (view instanceof EditText) {
                    EditText textView = (EditText) view;
                    float tSize = textView.getTextSize();
                    if (mFontIndex == TINY_FONT_SIZE_KEY) {         //小字号：0.75f
                        tSize *= BaseActivity.TINY_FONT_INDEX;
                    } else if (mFontIndex == NORMAL_FONT_SIZE_KEY) {//常规字号：1.00f
                        tSize *= BaseActivity.NORMAL_FONT_INDEX;
                    } else if (mFontIndex == LARGE_FONT_SIZE_KEY) { //大字号：1.25f
                        tSize *= BaseActivity.LARGE_FONT_INDEX;
                    } else if (mFontIndex == HUGE_FONT_SIZE_KEY) {  //巨大字号：1.5f
                        tSize *= BaseActivity.HUGE_FONT_INDEX;
                    }
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, tSize);                 //修改字号大小
                }
                // Queues a redraw of the view whose size was changed.
                view.postInvalidate();
            }
        }
    }

    /**
     * 根据FontIndex, 更新整个界面的字号大小
     *
     * @param viewGroup  指定对应界面的ViewGroup，如Activity第一层LinearLyaout, RatelivyLayout等
     * @param mFontIndex 指定对应的FontIndex
     */
    public void setFont(ViewGroup viewGroup, int mFontIndex) {
        // Unlike initFont, this rescales relative to the current factor through updateSizeOnView,
        // so it can be called again for a new key without compounding. Call it before
        // updateFontInfo, which overwrites the mCurFontIndex used for the division.
        if (mFontIndex == NOT_SET_FONT_SIZE_KEY) return;
        int count = viewGroup.getChildCount();
        for (int i = 0; i < count; ++i) {
            View view = viewGroup.getChildAt(i);
            if (view instanceof ViewGroup) {
                setFont((ViewGroup) view, mFontIndex);
            } else if ((view instanceof TextView || view instanceof Button || view instanceof EditText)) {//只针对EditText, Button, TextView控件
                updateSizeOnView(view, mFontIndex);
            }
        }
    }

    /**
     * Maps a key to its factor and stores it in this activity, the application and shared
     * preferences. An unknown key keeps the previous factor but still re-saves it. No views change
     * here, so call setFont with the same key first.
     */
    public void updateFontInfo(int mFontIndex) {
        if (mFontIndex == TINY_FONT_SIZE_KEY) {         //小字号：0.75f
            mCurFontIndex = BaseActivity.TINY_FONT_INDEX;
        } else if (mFontIndex == NORMAL_FONT_SIZE_KEY) {//常规字号：1.00f
            mCurFontIndex = BaseActivity.NORMAL_FONT_INDEX;
        } else if (mFontIndex == LARGE_FONT_SIZE_KEY) { //大字号：1.25f
            mCurFontIndex = BaseActivity.LARGE_FONT_INDEX;
        } else if (mFontIndex == HUGE_FONT_SIZE_KEY) {  //巨大字号：1.5f
            mCurFontIndex = BaseActivity.HUGE_FONT_INDEX;
        }
        setFontScale(mCurFontIndex);
        setLocalFontScale();
    }

    private void updateSizeOnView(View view, int mFontIndex) {
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            float tSize = textView.getTextSize();
            // Undoes the current factor, then applies the new one. For example, 20px shown at
            // LARGE (1.25) gives 16px, which HUGE turns into 24px.
            tSize /= mCurFontIndex;
            if (mFontIndex == TINY_FONT_SIZE_KEY) {         //小字号：0.75f
                tSize *= BaseActivity.TINY_FONT_INDEX;
            } else if (mFontIndex == NORMAL_FONT_SIZE_KEY) {//常规字号：1.00f
                tSize *= BaseActivity.NORMAL_FONT_INDEX;
            } else if (mFontIndex == LARGE_FONT_SIZE_KEY) { //大字号：1.25f
                tSize *= BaseActivity.LARGE_FONT_INDEX;
            } else if (mFontIndex == HUGE_FONT_SIZE_KEY) {  //巨大字号：1.5f
                tSize *= BaseActivity.HUGE_FONT_INDEX;
            }
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, tSize);                //修改字号大小
        } else if (view instanceof Button) {
            Button textView = (Button) view;
            float tSize = textView.getTextSize();
            tSize /= mCurFontIndex;
            if (mFontIndex == TINY_FONT_SIZE_KEY) {         //小字号：0.75f
                tSize *= BaseActivity.TINY_FONT_INDEX;
            } else if (mFontIndex == NORMAL_FONT_SIZE_KEY) {//常规字号：1.00f
                tSize *= BaseActivity.NORMAL_FONT_INDEX;
            } else if (mFontIndex == LARGE_FONT_SIZE_KEY) { //大字号：1.25f
                tSize *= BaseActivity.LARGE_FONT_INDEX;
            } else if (mFontIndex == HUGE_FONT_SIZE_KEY) {  //巨大字号：1.5f
                tSize *= BaseActivity.HUGE_FONT_INDEX;
            }
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, tSize);                 //修改字号大小
        } else if (view instanceof EditText) {
            EditText textView = (EditText) view;
            float tSize = textView.getTextSize();
            tSize /= mCurFontIndex;
            if (mFontIndex == TINY_FONT_SIZE_KEY) {         //小字号：0.75f
                tSize *= BaseActivity.TINY_FONT_INDEX;
            } else if (mFontIndex == NORMAL_FONT_SIZE_KEY) {//常规字号：1.00f
                tSize *= BaseActivity.NORMAL_FONT_INDEX;
            } else if (mFontIndex == LARGE_FONT_SIZE_KEY) { //大字号：1.25f
                tSize *= BaseActivity.LARGE_FONT_INDEX;
            } else if (mFontIndex == HUGE_FONT_SIZE_KEY) {  //巨大字号：1.5f
                tSize *= BaseActivity.HUGE_FONT_INDEX;
            }
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, tSize);                 //修改字号大小
        }
        view.postInvalidate();
    }

    /**
     * Returns the saved scale string; onCreate treats null as no saved scale.
     */
    public String getLocalFontScale() {
        //因为ShardPrefrerence只能存储String，float，int，Boolean，long等缺省类型
        return ShareData.getSharedPrefrences(this, FONT_INFO_KEY);
    }

    public void setLocalFontScale() {
        // Saves the application's scale, not mCurFontIndex, so setFontScale must run first, as it
        // does in onCreate and updateFontInfo.
        ShareData.saveSharedPrefrences(this, FONT_INFO_KEY, String.valueOf(getFontScale()));
    }

    public float getFontScale() {
        return mBaseApp.getFontScale();
    }

    public void setFontScale(float fontScale) {
        mBaseApp.setFontScale(fontScale);
    }

    public int getFontKey(float curFontScale) {
        // Exact float comparison against the index constants. Any other scale yields
        // NOT_SET_FONT_SIZE_KEY, which initFont and setFont ignore.
        int fontKey = NOT_SET_FONT_SIZE_KEY;
        if (curFontScale == BaseActivity.TINY_FONT_INDEX) {
            fontKey = BaseActivity.TINY_FONT_SIZE_KEY;
        } else if (curFontScale == BaseActivity.NORMAL_FONT_INDEX) {
            fontKey = BaseActivity.NORMAL_FONT_SIZE_KEY;
        } else if (curFontScale == BaseActivity.LARGE_FONT_INDEX) {
            fontKey = BaseActivity.LARGE_FONT_SIZE_KEY;
        } else if (curFontScale == BaseActivity.HUGE_FONT_INDEX) {
            fontKey = BaseActivity.HUGE_FONT_SIZE_KEY;
        }
        return fontKey;
    }

    /**
     * 调试使用的日志文件打印至"Json Log.txt"
     *
     * @param strLog 输出日志
     */
    public void printLogToFile(String strLog) {
        // Appends to "Json Log.txt" in the log directory with a timestamp, a separator line and a
        // blank line. try-with-resources closes the writer, and any failure is only printed to the
        // stack trace, never thrown to the caller.
        String strTime = DateTimeUtils.DateTimeToString(DateTimeUtils.getCurrentDateTime());
        try {
            File file = new File(FilePathUtil.getLogDirPath() + File.separator + "Json Log.txt");
            try (BufferedWriter out = new BufferedWriter(new FileWriter(file, true), 1024)) {
                out.write(strTime + "*************************************" + strLog + "\n");
                out.newLine();
                out.write("*************************************");
                out.newLine();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * @return the EquipmentNo
     */
    public String getEquipmentNo() {
        // The getters and setters below pass straight through to BaseApplication, so a value set
        // from one activity is read by all others.
        return mBaseApp.getEquipmentNo();
    }

    /**
     * @param equipmentNo the EquipmentNo to set
     */
    public void setEquipmentNo(String equipmentNo) {
        mBaseApp.setEquipmentNo(equipmentNo);
    }

    /**
     * @return the basicUrl
     */
    public String getUrl() {
        return mBaseApp.getBasicUrl();
    }

    /**
     * @return the Basic Configuration Information
     */
    public String getBasicConfInfo() {
        return mBaseApp.getBasicConfInfo();
    }

    /**
     * @param strTemp the Basic Configuration Information to set
     */
    public void setBasicConfInfo(String strTemp) {
        // Trims before storing, so getIpConfBean parses the JSON without surrounding whitespace. A
        // null argument throws NullPointerException.
        mBaseApp.setBasicConfInfo(strTemp.trim());
    }

    /**
     * @return 所选单位的配置，未选时为 null
     */
    private IpConfResponse.IpConfBean getIpConfBean() {
        String basicConfInfo = getBasicConfInfo();
        // Null or empty stored text yields null, so callers must check for null before reading
        // fields. Otherwise the stored JSON is parsed with Gson on every call.
        return StringUtils.nullOrEmpty(basicConfInfo) ? null
                : new Gson().fromJson(basicConfInfo, IpConfResponse.IpConfBean.class);
    }

    /**
     * 上传文件到单位配置的 param8 地址
     * @param picUrl 文件路径
     * @param callback 成功时得到回复中的文件地址，失败时提示后得到 null
     */
    public void upLoadFile(String picUrl, final ValueCallback<String> callback) {
        IpConfResponse.IpConfBean ipConfBean = getIpConfBean();
        // The upload address must be set and begin with "http" in any letter case, which also
        // admits https. Otherwise the user is warned, and callback gets null at once without a
        // request being sent.
        if (ipConfBean == null || StringUtils.nullOrEmpty(ipConfBean.getParam8()) || !ipConfBean.getParam8().toLowerCase().startsWith("http")) {
            showToast("地址参数有误！");
            callback.onReceiveValue(null);
            return;
        }
        File file = new File(picUrl);
        // Multipart form with the file under the field "file", plus a form parameter and a header
        // whose values are empty strings.
        Map<String, String> params = new HashMap<String, String>();
        params.put("password", "");
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("APP-Secret", "");//所有者公钥
        OkHttpUtils.post().addFile("file", file.getName(), file).url(ipConfBean.getParam8())
                .params(params).headers(headers).build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // Every failure path ends with callback receiving null, so callers treat
                        // null as a failed upload.
                        showToast("上传失败！");
                        callback.onReceiveValue(null);
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        UpLoadFileResponse res = null;
                        // Gson errors are caught, so a non-JSON body reaches the failure branch
                        // below with res still null.
                        try {
                            res = new Gson().fromJson(response, UpLoadFileResponse.class);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Success needs a code of exactly the string "200" and a data object,
                        // whose url is passed on.
                        if (res == null || !"200".equals(res.getCode()) || res.getData() == null) {
                            showToast("上传失败！");
                            callback.onReceiveValue(null);
                        } else {
                            callback.onReceiveValue(res.getData().getUrl());
                        }
                    }
                });
    }

    /**
     * 注册账号：以 usr/register 把注册信息发到所选单位的服务器，成功时以 RESULT_OK 关闭页面
     * @param account 注册信息
     * @param btnRegister 注册按钮，每次回复后恢复可点击
     */
    public void registerAccount(JSONObject account, final View btnRegister) {
        // A missing configuration does not stop the request. paramvalue becomes null, which
        // org.json's put treats as removing the key, and the request is still sent.
        IpConfResponse.IpConfBean ipConfBean = getIpConfBean();
        JSONObject jsonFilePack = new JSONObject();
        try {
            // The caller's JSONObject is modified in place and then nested under the key "1", the
            // same envelope the response is read from.
            account.put("command", "usr/register");
            account.put("paramvalue", ipConfBean == null ? null : ipConfBean.getParamvalue());
            jsonFilePack.put("1", account);
        } catch (JSONException e) {
            e.printStackTrace();
            showToast("初始化Json出错！" + e);
            // Re-enables the button on this early exit, as every response path below also does, so
            // the user can retry.
            btnRegister.setClickable(true);
            return;
        }

        // Posts the JSON body to the base URL followed by usr/register. The Connection: close
        // header asks the server to close the socket after replying.
        OkHttpUtils
                .postString()
                .url(getUrl() + "usr/register")
                .addHeader("Connection", "close")
                .content(jsonFilePack.toString())
                .mediaType(MediaType.parse("application/json; charset=utf-8"))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        btnRegister.setClickable(true);
                        showToast("网络连接失败, 请保证您的WiFi连接正常!");
                    }

                    @Override
                    public void onResponse(String s, int id) {
                        btnRegister.setClickable(true);
                        JSONObject response;
                        try {
                            // If key "1" is missing or the body is not JSON, a parse error is
                            // shown and the page stays open.
                            response = new JSONObject(s).getJSONObject("1");
                        } catch (JSONException e) {
                            showToast("Json解析出错!");
                            return;
                        }
                        // An errcode of "0" means success: the activity returns RESULT_OK with an
                        // empty Intent and finishes. Any other code shows the server's errdesc.
                        if ("0".equals(response.optString("errcode"))) {
                            showToast("注册成功！");
                            setResult(RESULT_OK, new Intent());
                            finish();
                        } else {
                            showToast(response.optString("errdesc"));
                        }
                    }
                });
    }

    /**
     * @return the CenterURL, or "" if not set
     */
    public String getCenterURL() {
        String ipAndPort = mBaseApp.getCenterURL();
        // Turns null into the empty string, so callers can concatenate or compare without a null
        // check.
        if (StringUtils.nullOrEmpty(ipAndPort)) {
            return "";
        } else {
            return ipAndPort;
        }
    }

    /**
     * 设置中央服务器地址
     */
    public void setCenterURL(String centerURL) {
        mBaseApp.setCenterURL(centerURL);
    }

    /**
     * 获取MQ服务器IP地址
     */
    public String getMQServerIP() {
        return mBaseApp.getMQServerIP();
    }

    /**
     * 设置MQ服务器IP地址
     */
    public void setMQServerIP(String MQServerIP) {
        mBaseApp.setMQServerIP(MQServerIP);
    }

    /**
     * 获取历史用户登录信息
     */
    public String[] getHistoryUserInfo() {
        return mBaseApp.getHistoryUserInfo();
    }

    /**
     * 设置历史用户登录信息
     *
     * @param userInfo 用户登录信息
     */
    public void setHistoryUserInfo(String[] userInfo) {
        mBaseApp.setHistoryUserInfo(userInfo);
    }

    /**
     * 从Application上下文中获取全局信息
     *
     * @return GlobalInfoBean
     */
    public GlobalInfoBean getGlobalInfo() {
        return mBaseApp.getGlobalInfo();
    }

    /**
     * 将用户的全局变量设置进入到Application上下文中
     */
    public void setGlobalInfo(GlobalInfoBean InfoBean) {
        mBaseApp.setGlobalInfo(InfoBean);
    }

    /**
     * MQ消息推送服务
     */
    public void startRabbitMQService() {
        // Start, stop and status checks all go through the application, so any activity can stop a
        // service that another activity started.
        mBaseApp.startRabbitMQService();
    }

    public void stopRabbitMQService() {
        mBaseApp.stopRabbitMQService();
    }

    /**
     * public boolean isRabbitMQRunning()：判断MQ是否开启成功
     */
    public boolean isRabbitMQRunning() {
        return mBaseApp.isRabbitMQRunning();
    }

    /**
     * 获取RxPermissions对象
     *
     * @return RxPermissions
     */
    public RxPermissions getPermissions() {
        // Created on the first call and reused afterwards, so one RxPermissions instance serves
        // this activity.
        if (mPermissions == null) {
            mPermissions = new RxPermissions(this);
        }
        return mPermissions;
    }
}
