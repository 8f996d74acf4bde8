/*
 * Drives MarkGradeActivity under Robolectric as the web page opens it, against a local
 * BackendServer started fresh for each test. It covers loading a score sheet into a sectioned
 * list, the plus and minus buttons, and the submit and give-up dialogs. It also covers the failure
 * dialogs shown when the sheet or a submission is refused or the server is down. Helpers start the
 * activity, poll asynchronous work with TestSupport.waitFor, and reach rows, dialogs and the
 * pinned header. Scores are checked as displayed strings and, after a submit, as the JSON the
 * server recorded.
 */
package com.example.misrobot.futuredoctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.example.misrobot.futuredoctor.Activity.MarkGradeActivity;
import com.example.misrobot.futuredoctor.Base.BaseApplication;
import com.example.misrobot.futuredoctor.Bean.SubItemBean;
import com.example.utils.DateTimeUtils;
import com.gitonway.lee.niftymodaldialogeffects.lib.NiftyDialogBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import PinnedHeaderListView.PinnedHeaderListView_2;
import backend.BackendServer;

/**
 * MarkGradeActivity opened as the page opens it (extras "Tag" and "MarkGradeActivity"), with
 * MarkGradeFragment ("mark") or CourseGradeFragment ("course"), ContentAdapter and the pinned-header list,
 * against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class GradingTest {
    /**
     * One hour in milliseconds; tests set a server clock offset in hours and expect recorded times
     * shifted by it.
     */
    private static final long HOUR = 3600_000L;
    /**
     * Reassigned by tests that restart the server, so tearDown stops whichever instance is
     * current.
     */
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        // A fresh server per test keeps submitted scores from carrying over, which the empty-list
        // assertions rely on.
        server = TestSupport.startBackend();
        TestSupport.chooseUnit(server, "中原医学院");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    // ---------------------------------------------------------------------------------------- jobs

    @Test
    public void loadsSheetIntoSectionsWithFullAndRunningScore() {
        MarkGradeActivity a = open("mark", grading("SS-OSCE-CPR", "E-1001"));
        assertEquals("李明", text(a, R.id.Candidate_name));
        assertEquals("心肺复苏考核", text(a, R.id.toobar_title));
        // Full marks is the sum of the item maxima: 26 here.
        assertEquals("/满分26分", text(a, R.id.Full_marks_socre));
        assertEquals("15.0", text(a, R.id.Candidate_socre)); // deducting CPR03 (5) + CPR04 (10) start full

        ListView list = list(a);
        assertEquals(9, list.getAdapter().getCount()); // 3 sections + 6 items
        // Sections sit at positions 0, 3 and 6, each followed by its two items, so items are at 1,
        // 2, 4, 5, 7 and 8.
        assertEquals("评估环境与意识", ((TextView) row(list, 0).findViewById(R.id.content_title)).getText().toString());
        assertEquals("胸外按压", ((TextView) row(list, 3).findViewById(R.id.content_title)).getText().toString());
        assertEquals("开放气道与人工呼吸", ((TextView) row(list, 6).findViewById(R.id.content_title)).getText().toString());
        // Position 5 is CPR04, the second item of the second section.
        View cpr04 = row(list, 5);
        assertEquals("按压频率100-120次/分\n深度5-6cm", ((TextView) cpr04.findViewById(R.id.txt_step)).getText().toString());
        // The row shows the item's maximum as its total and, since it deducts, a current score
        // equal to that maximum.
        assertEquals("总分：10.0", ((TextView) cpr04.findViewById(R.id.total_grade)).getText().toString());
        assertEquals("10.0", score(cpr04));
        assertEquals("CPR06", ((SubItemBean) list.getAdapter().getItem(8)).getId());
        // Scrolls back to the top so the first section's header is the pinned one.
        row(list, 0);
        assertEquals("评估环境与意识", pinnedTitle(list));
        row(list, 4); // scrolled into the second section: its header is pinned
        assertEquals("胸外按压", pinnedTitle(list));
    }

    @Test
    public void plusAndMinusFollowUnitsBoundsAndRecordFirstScoreTime() {
        // A two-hour offset: the time of the first press must come out two hours ahead of the
        // device clock.
        BaseApplication.getInstance().getGlobalInfo().setSystemTimeDiff(2 * HOUR);
        MarkGradeActivity a = open("mark", grading("SS-OSCE-CPR", "E-1001"));
        ListView list = list(a);

        // CPR01: earns points, unit 1, full 2, starts at 0 with minus off
        View cpr01 = row(list, 1);
        SubItemBean bean01 = (SubItemBean) list.getAdapter().getItem(1);
        assertFalse(minus(cpr01).isEnabled());
        assertTrue(plus(cpr01).isEnabled());
        assertEquals(a.getStartTime(), bean01.getScoreTime()); // unscored: the start time
        plus(cpr01).performClick();
        long firstScore = bean01.getScoreTime();
        assertNear(System.currentTimeMillis() + 2 * HOUR, firstScore); // first press, on the server clock
        assertEquals("1.0", score(cpr01));
        // Running total 15 + 1.
        assertEquals("16.0", text(a, R.id.Candidate_socre));
        assertTrue(minus(cpr01).isEnabled());
        plus(cpr01).performClick();
        assertEquals("2.0", score(cpr01));
        // At the full 2 the plus button disables, and a further press changes nothing.
        assertFalse(plus(cpr01).isEnabled());
        plus(cpr01).performClick(); // upper bound
        assertEquals("2.0", score(cpr01));
        assertEquals("17.0", text(a, R.id.Candidate_socre));
        assertEquals(firstScore, bean01.getScoreTime()); // later presses keep the first time
        for (int i = 0; i < 3; i++) {
            minus(cpr01).performClick(); // 1, 0, then the lower bound
        }
        assertEquals("0.0", score(cpr01));
        assertFalse(minus(cpr01).isEnabled());
        assertTrue(plus(cpr01).isEnabled());

        // CPR04: deducting, unit 0.5, starts full with plus off
        View cpr04 = row(list, 5);
        assertFalse(plus(cpr04).isEnabled());
        assertTrue(minus(cpr04).isEnabled());
        minus(cpr04).performClick();
        assertEquals("9.5", score(cpr04));
        assertEquals(9.5f, ((SubItemBean) list.getAdapter().getItem(5)).getOperationScore(), 0f);
        // One press deducts one unit, 10 − 0.5 = 9.5, and the total is 15 − 0.5 = 14.5 because
        // CPR01 is back at 0.
        assertEquals("14.5", text(a, R.id.Candidate_socre));
        assertTrue(plus(cpr04).isEnabled());
    }

    @Test
    public void submitSendsItemsAndTimesOnServerClockThenFinishesWithThree() throws Exception {
        // A three-hour offset; the begin, end and score times sent must all be three hours ahead
        // of local time.
        BaseApplication.getInstance().getGlobalInfo().setSystemTimeDiff(3 * HOUR);
        MarkGradeActivity a = open("mark", grading("SS-OSCE-CPR", "E-1001"));
        ListView list = list(a);
        plus(row(list, 1)).performClick();
        // +1 on CPR01 and −0.5 on CPR04 give 15 + 1 − 0.5 = 15.5, shown in the confirm dialog and
        // sent as totalscore.
        minus(row(list, 5)).performClick();

        click(a, R.id.btn_save);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("李明", ((TextView) dialog.findViewById(R.id.txt_dialog_name)).getText().toString());
        assertEquals("15.5分", ((TextView) dialog.findViewById(R.id.txt_dialog_Socre)).getText().toString());
        dialog.findViewById(R.id.btn_submit_submit).performClick();
        // The submission goes over the network, so the test polls until the activity finishes.
        TestSupport.waitFor(a::isFinishing);

        assertEquals(MarkGradeActivity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(1, server.getSubmittedScores().size());
        JsonObject sent = server.getSubmittedScores().get(0);
        // Status 1 goes with the mark tag; the course test expects 2.
        assertEquals("1", sent.get("status").getAsString());
        assertEquals("SS-OSCE-CPR", sent.get("scoresheetcode").getAsString());
        assertEquals("E-1001", sent.get("examineeid").getAsString());
        assertEquals("X-01", sent.get("examid").getAsString());
        assertEquals("15.5", sent.get("totalscore").getAsString());
        long now = System.currentTimeMillis();
        long begin = DateTimeUtils.StringToDate(sent.get("begintime").getAsString()).getTime();
        long end = DateTimeUtils.StringToDate(sent.get("endtime").getAsString()).getTime();
        assertNear(now + 3 * HOUR, begin); // local time + diff, not local - diff
        assertNear(now + 3 * HOUR, end);
        assertTrue(end >= begin);
        JsonArray items = sent.getAsJsonArray("scoreitems");
        // Only the six items are sent, not the three section headers, in list order from CPR01 to
        // CPR06.
        assertEquals(6, items.size());
        // CPR01 at 1 and CPR04 at 9.5 after the presses; CPR03 stays at its full 5, the rest at 0.
        String[] scores = {"1.0", "0.0", "5.0", "9.5", "0.0", "0.0"};
        for (int i = 0; i < 6; i++) {
            JsonObject item = items.get(i).getAsJsonObject();
            assertEquals("CPR0" + (i + 1), item.get("itemno").getAsString());
            assertEquals(scores[i], item.get("score").getAsString());
        }
        // CPR01's score time is its press time, shifted by the offset.
        assertNear(now + 3 * HOUR, DateTimeUtils.StringToDate(items.get(0).getAsJsonObject().get("scoretime").getAsString()).getTime());
    }

    @Test
    public void courseSubmitSendsStatusTwoAndFinishesWithTwo() {
        MarkGradeActivity a = open("course", grading("SS-COURSE-VP", "E-1001"));
        assertEquals("/满分15分", text(a, R.id.Full_marks_socre));
        assertEquals("8.0", text(a, R.id.Candidate_socre));
        // The course sheet has full marks 15 and starts at 8; one plus on its first item makes
        // 9.0, sent with five items.
        plus(row(list(a), 1)).performClick();

        click(a, R.id.btn_save);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_submit_submit).performClick();
        TestSupport.waitFor(a::isFinishing);

        // Course grading finishes with its own result code.
        assertEquals(MarkGradeActivity.RESULT_OK_COURSE, shadowOf(a).getResultCode());
        JsonObject sent = server.getSubmittedScores().get(0);
        assertEquals("2", sent.get("status").getAsString());
        assertEquals("SS-COURSE-VP", sent.get("scoresheetcode").getAsString());
        assertEquals("9.0", sent.get("totalscore").getAsString());
        assertEquals(5, sent.getAsJsonArray("scoreitems").size());
    }

    @Test
    public void giveUpByBackButtonOrBackKeySendsNothing() {
        MarkGradeActivity a = open("mark", grading("SS-OSCE-CPR", "E-1001"));
        click(a, R.id.button_back);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Cancel only closes the dialog; the activity stays open.
        dialog.findViewById(R.id.btn_cancle).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(a.isFinishing());

        // BACK opens a fresh dialog instead of finishing.
        backKey(a);
        Dialog viaKey = ShadowDialog.getLatestDialog();
        assertTrue(viaKey != dialog && viaKey.isShowing());
        backKey(a); // BACK with the dialog open only closes it
        assertFalse(viaKey.isShowing());
        assertFalse(a.isFinishing());
        backKey(a);
        // The third BACK reopens it, and giving up finishes with the mark tag's result code.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_give_up).performClick();
        assertTrue(a.isFinishing());
        assertEquals(MarkGradeActivity.RESULT_OK, shadowOf(a).getResultCode());

        // With the course tag the same give-up path returns RESULT_OK_COURSE.
        MarkGradeActivity course = open("course", grading("SS-COURSE-VP", "E-1001"));
        click(course, R.id.button_back);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_give_up).performClick();
        assertTrue(course.isFinishing());
        assertEquals(MarkGradeActivity.RESULT_OK_COURSE, shadowOf(course).getResultCode());
        // Neither give-up sent a score.
        assertTrue(server.getSubmittedScores().isEmpty());
    }

    @Test
    public void loadFailureOffersRetryAndNoFinishes() {
        // unknown sheet: failure code 3001 → retry dialog; "否" leaves with the tag's result code
        MarkGradeActivity a = startActivity("mark", grading("SS-NONE", "E-1001"));
        NiftyDialogBuilder failed = waitForNifty("获取评分表失败");
        assertEquals("否", ((Button) failed.findViewById(com.gitonway.lee.niftymodaldialogeffects.lib.R.id.button2)).getText().toString());
        failed.findViewById(com.gitonway.lee.niftymodaldialogeffects.lib.R.id.button2).performClick();
        assertTrue(a.isFinishing());
        assertEquals(MarkGradeActivity.RESULT_OK, shadowOf(a).getResultCode());

        // server down: same dialog; "是" after the server is back loads the sheet
        int port = server.getPort();
        server.stop();
        MarkGradeActivity course = startActivity("course", grading("SS-COURSE-VP", "E-1001"));
        NiftyDialogBuilder down = waitForNifty("获取评分表失败");
        server = BackendServer.start(port);
        // button1 retries the load against the restarted server.
        down.findViewById(com.gitonway.lee.niftymodaldialogeffects.lib.R.id.button1).performClick();
        // The retry fills the list with the course sheet.
        TestSupport.waitFor(() -> list(course).getAdapter() != null);
        assertEquals("/满分15分", text(course, R.id.Full_marks_socre));
        assertFalse(course.isFinishing());
    }

    // --------------------------------------------------------------------------------- error paths

    @Test
    public void badGradingJsonLeavesHeaderAndFailsToLoad() {
        // "stuname" missing: the parse is abandoned, no sheet code reaches the fragment
        String json = grading("SS-OSCE-CPR", "E-1001").replace("\"stuname\"", "\"name\"");
        MarkGradeActivity a = startActivity("mark", json);
        // The candidate name is never set.
        assertEquals("", text(a, R.id.Candidate_name));
        assertNotNull(waitForNifty("获取评分表失败"));

        // Input that is not JSON at all still leads to the failure dialog, and the activity stays
        // open.
        MarkGradeActivity b = startActivity("course", "not json");
        assertNotNull(waitForNifty("获取评分表失败"));
        assertFalse(b.isFinishing());
    }

    @Test
    public void refusedSubmitShowsFailureDialogAndRetryResends() {
        // exam grading without examinee: the server answers 9002
        MarkGradeActivity a = open("mark", grading("SS-OSCE-CPR", ""));
        click(a, R.id.btn_save);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_submit_submit).performClick();
        // The refusal dialog is titled 失败 with a fixed message.
        NiftyDialogBuilder refused = waitForNifty("失败");
        assertEquals("提交成绩失败!", ((TextView) refused.findViewById(com.gitonway.lee.niftymodaldialogeffects.lib.R.id.message)).getText().toString());
        refused.findViewById(com.gitonway.lee.niftymodaldialogeffects.lib.R.id.button2).performClick(); // 稍后提交
        assertFalse(refused.isShowing());
        assertFalse(a.isFinishing());
        assertTrue(server.getSubmittedScores().isEmpty());

        // server down on submit: toast, the same dialog; "重新提交" once it is back stores the score
        MarkGradeActivity b = open("course", grading("SS-COURSE-VP", "E-1001"));
        int port = server.getPort();
        // Stopping the server before the save click makes the submission itself fail.
        server.stop();
        click(b, R.id.btn_save);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_submit_submit).performClick();
        NiftyDialogBuilder down = waitForNifty("失败");
        // The connection error also appears as a toast beside the dialog.
        assertEquals(b.getString(R.string.net_connect_error), ShadowToast.getTextOfLatestToast());
        server = BackendServer.start(port);
        // button1 resubmits the same scores to the restarted server, which stores them once.
        down.findViewById(com.gitonway.lee.niftymodaldialogeffects.lib.R.id.button1).performClick();
        TestSupport.waitFor(b::isFinishing);
        assertEquals(MarkGradeActivity.RESULT_OK_COURSE, shadowOf(b).getResultCode());
        assertEquals(1, server.getSubmittedScores().size());
    }

    // ------------------------------------------------------------------------------------- helpers

    /** The grading JSON the page hands to IntentMarkGradeActivity / IntentCourseGradeActivity. */
    private static String grading(String sheet, String examineeId) {
        // The grading object with the fields the activity reads; only the sheet code and examinee
        // id vary between tests.
        JsonObject o = new JsonObject();
        o.addProperty("examineeid", examineeId);
        o.addProperty("examid", "X-01");
        o.addProperty("placeid", "P-3");
        o.addProperty("placeroomnum", "301");
        o.addProperty("dispalyname", "第三考站");
        o.addProperty("examinerid", "1001");
        o.addProperty("scoresheetcode", sheet);
        o.addProperty("scoretype", "1");
        o.addProperty("learnid", "L-7");
        o.addProperty("stuname", "李明");
        o.addProperty("learnname", "心肺复苏考核");
        return o.toString();
    }

    /** Starts the activity with the extras WebViewFragment puts in. */
    private static MarkGradeActivity startActivity(String tag, String json) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MarkGradeActivity.class)
                .putExtra("Tag", tag).putExtra("MarkGradeActivity", json);
        // setup() takes the activity through create, start and resume, so loading has begun when
        // this returns.
        return Robolectric.buildActivity(MarkGradeActivity.class, intent).setup().get();
    }

    /** Starts the activity and waits until the sheet is in the list. */
    private static MarkGradeActivity open(String tag, String json) {
        MarkGradeActivity a = startActivity(tag, json);
        // The adapter is set once the sheet arrives; the idle that follows runs whatever the load
        // posted to the main thread.
        TestSupport.waitFor(() -> list(a).getAdapter() != null);
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private static NiftyDialogBuilder waitForNifty(String title) {
        // The title check matters because an earlier dialog, or a Nifty dialog with another title,
        // may be the latest one when the wait begins.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof NiftyDialogBuilder
                && ShadowDialog.getLatestDialog().isShowing()
                && title.equals(((TextView) ShadowDialog.getLatestDialog()
                .findViewById(com.gitonway.lee.niftymodaldialogeffects.lib.R.id.alertTitle)).getText().toString()));
        return (NiftyDialogBuilder) ShadowDialog.getLatestDialog();
    }

    private static ListView list(MarkGradeActivity a) {
        return (ListView) a.findViewById(R.id.lv_content);
    }

    /** The list's own view for an adapter position, scrolled into view. */
    private static View row(ListView list, int position) {
        // setSelection brings the position on screen; the 100 ms idle lets the list lay it out.
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // ListView holds views only for visible rows, indexed from the first visible position.
        View v = list.getChildAt(position - list.getFirstVisiblePosition());
        assertNotNull("row " + position + " not laid out", v);
        return v;
    }

    /** The title of the section header PinnedHeaderListView_2 pins on top. */
    private static String pinnedTitle(ListView list) {
        try {
            // mCurrentHeader is private, so it is read by reflection; a lookup failure fails the
            // test as an AssertionError.
            java.lang.reflect.Field f = PinnedHeaderListView_2.class.getDeclaredField("mCurrentHeader");
            f.setAccessible(true);
            return ((TextView) ((View) f.get(list)).findViewById(R.id.content_title)).getText().toString();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The row's plus button; minus and score below read the same row's other views.
     */
    private static Button plus(View row) {
        return (Button) row.findViewById(R.id.btn_add);
    }

    private static Button minus(View row) {
        return (Button) row.findViewById(R.id.btn_reduce);
    }

    private static String score(View row) {
        return ((TextView) row.findViewById(R.id.txt_socre)).getText().toString();
    }

    private static String text(MarkGradeActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void click(MarkGradeActivity a, int id) {
        // Idles afterwards so dialogs and posts started by the click have run when this returns.
        TestSupport.click(a.findViewById(id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void backKey(MarkGradeActivity a) {
        // Each call sends a single key-down event, which the tests count as one BACK press.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertNear(long expected, long actual) {
        // Within one minute either way: enough for network and scheduling delays, while a two- or
        // three-hour offset still cannot pass by accident.
        assertTrue("expected ~" + expected + " got " + actual, Math.abs(expected - actual) < 60_000L);
    }
}
