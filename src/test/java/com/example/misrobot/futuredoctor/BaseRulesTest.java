/*
 * Runs a real CoverActivity under Robolectric to check BaseActivity's font scaling, URL building
 * from the stored configuration, toast, crouton and log file. It also checks several static
 * helpers against worked values. Font checks build a small view tree of three text views at 20 px
 * and read each size back after a key is applied. Timed UI is driven by advancing the main
 * looper's clock instead of waiting.
 */
package com.example.misrobot.futuredoctor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.misrobot.futuredoctor.Activity.CoverActivity;
import com.example.misrobot.futuredoctor.Base.BaseActivity;
import com.example.misrobot.futuredoctor.Base.BaseApplication;
import com.example.utils.Common.CheckData;
import com.example.utils.CountDownTimer.Utils.StringUtils;
import com.example.utils.FilePathUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import Crop.util.CubicEasing;
import NiftyDialog.ColorUtils;

/** The base layer's rules the screens rest on, and BaseActivity's helpers, through a real screen (CoverActivity). */
@RunWith(RobolectricTestRunner.class)
public class BaseRulesTest {

    /**
     * From the 20 px base, the large key gives 25 px (×1.25), tiny gives 15 px (×0.75), and the
     * stored choice outlives resetting the application's scale.
     */
    @Test
    public void fontScaleIsSavedReadBackAndResizesTheViewTree() {
        CoverActivity activity = Robolectric.buildActivity(CoverActivity.class).setup().get();
        assertNull(activity.getLocalFontScale());
        // A fresh activity reads back the normal key; 1.1 matches no key and maps to the not-set
        // key.
        assertEquals(BaseActivity.NORMAL_FONT_SIZE_KEY, activity.getFontKey(activity.getFontScale()));
        assertEquals(BaseActivity.NOT_SET_FONT_SIZE_KEY, activity.getFontKey(1.1f));
        LinearLayout root = viewTree(activity);

        activity.setFont(root, BaseActivity.LARGE_FONT_SIZE_KEY);
        assertSizes(root, 25f);
        activity.updateFontInfo(BaseActivity.LARGE_FONT_SIZE_KEY);
        // After updateFontInfo, the stored scale reads back as the string 1.25.
        assertEquals("1.25", activity.getLocalFontScale());
        activity.setFont(root, BaseActivity.TINY_FONT_SIZE_KEY); // back to the base size, then scaled
        // Tiny is applied to the base size, not to the 25 px already set: 20 × 0.75 = 15.
        assertSizes(root, 15f);
        activity.updateFontInfo(BaseActivity.TINY_FONT_SIZE_KEY);
        activity.setFont(root, BaseActivity.NOT_SET_FONT_SIZE_KEY);
        // With tiny stored, the not-set key leaves every size at 15.
        assertSizes(root, 15f);

        // Even with the application's scale set back to normal, a new activity picks up the stored
        // tiny key.
        BaseApplication.getInstance().setFontScale(BaseActivity.NORMAL_FONT_INDEX); // as after a restart
        CoverActivity next = Robolectric.buildActivity(CoverActivity.class).setup().get();
        assertEquals(BaseActivity.TINY_FONT_SIZE_KEY, next.getFontKey(next.getFontScale()));
    }

    @Test
    public void basicUrlFromTheStoredConfAndEmptiness() {
        // Only null and the empty string count as empty here; a blank string or an empty Bundle
        // does not.
        assertTrue(com.example.utils.StringUtils.nullOrEmpty(null));
        assertTrue(com.example.utils.StringUtils.nullOrEmpty(""));
        assertFalse(com.example.utils.StringUtils.nullOrEmpty(new Bundle()));
        assertFalse(com.example.utils.StringUtils.nullOrEmpty(" "));

        CoverActivity activity = Robolectric.buildActivity(CoverActivity.class).setup().get();
        // With no configuration stored yet, getUrl is the empty string.
        assertNull(activity.getBasicConfInfo());
        assertEquals("", activity.getUrl());
        // Spaces around the JSON are tolerated; param1 and param2 are joined as host, colon, port,
        // then a trailing slash.
        activity.setBasicConfInfo(" {\"paramcode\":\"ip_routinglist\",\"paramvalue\":\"中原医学院\","
                + "\"param1\":\"http://127.0.0.1\",\"param2\":\"8080\",\"param5\":\"zy\"} ");
        assertEquals("http://127.0.0.1:8080/", activity.getUrl());
        // An empty port drops the colon, and the application's basic URL follows the same stored
        // configuration.
        activity.setBasicConfInfo("{\"param1\":\"http://127.0.0.1\",\"param2\":\"\"}");
        assertEquals("http://127.0.0.1/", BaseApplication.getInstance().getBasicUrl());
    }

    @Test
    public void baseActivityToastCroutonLogFileAndInitFont() throws Exception {
        CoverActivity activity = Robolectric.buildActivity(CoverActivity.class).setup().get();
        activity.CustomToast("已保存");
        assertEquals("已保存", ShadowToast.getTextOfLatestToast());
        // The toast carries the given text and is centred on screen.
        assertEquals(Gravity.CENTER, ShadowToast.getLatestToast().getGravity());

        activity.showCrouton("网络异常");
        // Lets the crouton be added before its text is searched for among the decor view's text
        // views.
        idleFor(500);
        assertTrue(texts(activity.getWindow().getDecorView()).contains("网络异常"));
        idleFor(6000); // the default crouton leaves by itself
        assertFalse(texts(activity.getWindow().getDecorView()).contains("网络异常"));

        // Each call appends one entry: a timestamp and 37 asterisks, the text, a blank line, then
        // a closing line of 37 asterisks; the pattern checks both entries in order.
        activity.printLogToFile("{\"1\":{\"errcode\":\"0\"}}");
        activity.printLogToFile("second");
        String stamp = "\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}\\*{37}";
        String log = new String(Files.readAllBytes(new File(FilePathUtil.getLogDirPath(), "Json Log.txt").toPath()),
                StandardCharsets.UTF_8);
        assertTrue(log, log.matches(stamp + "\\{\"1\":\\{\"errcode\":\"0\"\\}\\}\n\n\\*{37}\n" + stamp + "second\n\n\\*{37}\n"));

        LinearLayout root = viewTree(activity);
        activity.initFont(root, BaseActivity.HUGE_FONT_SIZE_KEY);
        // Huge gives 30 px, 1.5 × 20, and a following not-set key leaves it there.
        assertSizes(root, 30f);
        activity.initFont(root, BaseActivity.NOT_SET_FONT_SIZE_KEY);
        assertSizes(root, 30f);
    }

    @Test
    public void smallHelpersRules() {
        // CubicEasing: from srcPos at time 0 to srcPos + change at the duration, cubic in between
        assertEquals(10f, CubicEasing.easeIn(0, 10, 8, 4), 1e-5);
        // With start 10, change 8 and duration 4: easeIn at t=2 adds 8×(2/4)³ = 1; easeOut at t=2
        // adds 8×(1−(1/2)³) = 7; easeInOut at t=1 adds 4×(1/2)³ = 0.5 and at t=3 adds 8−0.5 = 7.5.
        assertEquals(11f, CubicEasing.easeIn(2, 10, 8, 4), 1e-5);
        assertEquals(18f, CubicEasing.easeIn(4, 10, 8, 4), 1e-5);
        assertEquals(10f, CubicEasing.easeOut(0, 10, 8, 4), 1e-5);
        assertEquals(17f, CubicEasing.easeOut(2, 10, 8, 4), 1e-5);
        assertEquals(18f, CubicEasing.easeOut(4, 10, 8, 4), 1e-5);
        assertEquals(10.5f, CubicEasing.easeInOut(1, 10, 8, 4), 1e-5);
        assertEquals(14f, CubicEasing.easeInOut(2, 10, 8, 4), 1e-5);
        assertEquals(17.5f, CubicEasing.easeInOut(3, 10, 8, 4), 1e-5);
        assertEquals(18f, CubicEasing.easeInOut(4, 10, 8, 4), 1e-5);

        // ColorUtils: every pixel keeps its alpha and takes the colour's red, green and blue
        ColorMatrix matrix = new ColorMatrix();
        ((ColorMatrixColorFilter) ColorUtils.getColorFilter(0x80336699)).getColorMatrix(matrix);
        // The red, green and blue rows have zero multipliers and take 0x33, 0x66 and 0x99 as
        // offsets; the alpha row keeps 1 × source alpha, so the colour's own 0x80 alpha is not
        // used.
        assertArrayEquals(new float[]{0, 0, 0, 0, 0x33, 0, 0, 0, 0, 0x66, 0, 0, 0, 0, 0x99, 0, 0, 0, 1, 0},
                matrix.getArray(), 0f);

        // CheckData: null, "", an empty ArrayList or array are empty; types it does not check count as empty too
        CheckData check = new CheckData();
        assertTrue(check.isNullOrEmpty(null));
        assertTrue(check.isNullOrEmpty(""));
        assertFalse(check.isNullOrEmpty(" "));
        assertTrue(check.isNullOrEmpty(new ArrayList<String>()));
        assertFalse(check.isNullOrEmpty(new ArrayList<>(Arrays.asList("a"))));
        assertTrue(check.isNullOrEmpty(new String[0]));
        // A non-empty array of another element type is also seen as not empty.
        assertFalse(check.isNullOrEmpty(new Integer[]{1}));
        assertTrue(check.isNullOrEmpty(new LinkedList<>(Arrays.asList("a"))));

        // padTimeUnit: at least two digits
        assertEquals("00", StringUtils.padTimeUnit(0));
        assertEquals("05", StringUtils.padTimeUnit(5));
        assertEquals("59", StringUtils.padTimeUnit(59));
        // Values already longer than two digits come back unchanged.
        assertEquals("123", StringUtils.padTimeUnit(123));
    }

    /** root: a TextView and a nested layout with a Button and an EditText, all at 20 px. */
    private static LinearLayout viewTree(BaseActivity activity) {
        // Button and EditText are TextView subclasses, so the tree holds three text views over two
        // levels.
        LinearLayout root = new LinearLayout(activity);
        LinearLayout inner = new LinearLayout(activity);
        root.addView(new TextView(activity));
        root.addView(inner);
        inner.addView(new Button(activity));
        inner.addView(new EditText(activity));
        for (TextView view : textViews(root)) {
            // Pixel units keep the expected sizes independent of the display density.
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20f);
        }
        return root;
    }

    private static void assertSizes(ViewGroup root, float px) {
        List<TextView> views = textViews(root);
        // Also checks that the walk did not miss the nested views.
        assertEquals(3, views.size());
        for (TextView view : views) {
            // The class name labels which of the three views failed.
            assertEquals(view.getClass().getSimpleName(), px, view.getTextSize(), 1e-3);
        }
    }

    private static List<TextView> textViews(View view) {
        List<TextView> found = new ArrayList<>();
        // A TextView is collected without descending; only view groups are walked, depth first.
        if (view instanceof TextView) {
            found.add((TextView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(textViews(((ViewGroup) view).getChildAt(i)));
            }
        }
        return found;
    }

    /**
     * Collects the text of every text view under root, in the same depth-first order.
     */
    private static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        for (TextView view : textViews(root)) {
            texts.add(String.valueOf(view.getText()));
        }
        return texts;
    }

    private static void idleFor(long millis) {
        // Advances the paused main looper's clock and runs each task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
