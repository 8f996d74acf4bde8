/*
 * Drives the teacher and student registration activities under Robolectric against a local backend
 * that setUp starts fresh for each test, with a unit configuration already stored in
 * BaseApplication. Each test taps views through TestSupport.click and then runs the main looper
 * with idle or TestSupport.waitFor, because backend replies arrive on other threads and only take
 * effect once their posted work runs. Results are read from shadows: toasts, popup windows,
 * dialogs, result codes and the intents the screen started for a result. Photo flows are answered
 * by hand: the test takes the next started-for-result intent and feeds an outcome back with
 * receiveResult. Successful registrations are confirmed by reading the stored account from the
 * server and logging in with a direct POST.
 */
package com.example.misrobot.futuredoctor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static com.example.misrobot.futuredoctor.TestSupport.click;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import Crop.UCrop;
import Crop.UCropActivity;

import com.example.misrobot.futuredoctor.Activity.RegisterStudentActivity;
import com.example.misrobot.futuredoctor.Activity.RegisterTeacherActivity;
import com.example.misrobot.futuredoctor.Adapter.RegisterUserAdapter;
import com.example.misrobot.futuredoctor.Base.BaseApplication;
import com.google.gson.JsonObject;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.tools.PictureFileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashMap;

import backend.BackendServer;

/** The teacher and student registration screens against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RegisterScreensTest {
    /**
     * Server for the current test, replaced in every setUp; the no-server test stops it part way
     * so that the screen's request meets a closed port.
     */
    private BackendServer s;

    @Before
    public void setUp() throws Exception {
        // chooseUnit must come after startBackend: it posts to this server and stores the returned
        // configuration, which the screens read later (for example the upload address param8).
        s = TestSupport.startBackend();
        TestSupport.chooseUnit(s, "中原医学院");
    }

    @After
    public void tearDown() {
        // Each test started its own server on a free port, so stopping it here keeps later tests
        // from sharing its accounts or uploads.
        s.stop();
    }

    // ------------------------------------------------------------------ teacher

    @Test
    public void teacherTitleLookupPutsTheChosenTitleInTheField() {
        // The title button disables itself when tapped and stays disabled until confirm. The popup
        // is filled from a server query, so waitForPopup runs the looper until the popup is
        // showing.
        RegisterTeacherActivity a = Robolectric.buildActivity(RegisterTeacherActivity.class).setup().get();
        View button = a.findViewById(R.id.btn_teacher_title);
        click(button);
        assertFalse(button.isClickable());

        PopupWindow popup = waitForPopup();
        ListView list = popup.getContentView().findViewById(R.id.lv_user_register);
        assertEquals("选择职位", ((TextView) popup.getContentView().findViewById(R.id.tv_user_title)).getText().toString());
        RegisterUserAdapter adapter = (RegisterUserAdapter) list.getAdapter();
        // Seven titles come back from the server; the test picks index 2.
        assertEquals(7, adapter.getCount());
        assertEquals("副主任医师", adapter.getItem(2));

        // Position and id are both 2. The row tap only marks the choice; confirm then writes it
        // into the title field and closes the popup.
        list.performItemClick(adapter.getView(2, null, list), 2, 2);
        popup.getContentView().findViewById(R.id.tv_confirm).performClick();
        // Runs what confirm posted, so the field holds the new text when it is read.
        idle();
        assertEquals("副主任医师", text(a, R.id.register_teacher_title));
        assertFalse(popup.isShowing());
        assertTrue(button.isClickable());
    }

    /**
     * Builds the screen first, then stops the server, so only the tap's request fails; the button
     * must come back so the user can retry, and no popup may have been created.
     */
    @Test
    public void teacherTitleLookupWithoutServerToastsAndFreesTheButton() {
        RegisterTeacherActivity a = Robolectric.buildActivity(RegisterTeacherActivity.class).setup().get();
        s.stop();
        View button = a.findViewById(R.id.btn_teacher_title);
        click(button);
        TestSupport.waitFor(() -> "网络连接失败, 请保证您的WiFi连接正常!".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(button.isClickable());
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
    }

    /**
     * Each round taps register with one more field filled, in the order name, number, phone,
     * password, sex. Round 0 has nothing filled and expects the name toast; after the name is set,
     * round 1 expects the number toast, and so on. The values carry leading and trailing spaces,
     * so the test passes only if padded input counts as filled.
     */
    @Test
    public void teacherRegistrationReportsTheFirstEmptyFieldAndFreesTheButton() {
        RegisterTeacherActivity a = Robolectric.buildActivity(RegisterTeacherActivity.class).setup().get();
        View button = a.findViewById(R.id.btn_register_teacher);
        int[] fields = {R.id.register_teacher_name, R.id.register_teacher_no, R.id.register_teacher_phonenumber,
                R.id.register_teacher_pwd, R.id.register_teacher_sex};
        String[] values = {"王老师", "T1001", "13800138009", "Pass1234", "男"};
        String[] toasts = {"请输入您的姓名！", "请输入您的工号！", "请输入您的手机号！", "请输入您的密码！", "请选择您的性别！"};
        for (int i = 0; i < fields.length; i++) {
            // Cleared each round so that the previous round's toast cannot satisfy this round's
            // check.
            ShadowToast.reset();
            click(button);
            idle();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            // The expected toast is used as the failure message, so a failing assertion names its
            // round.
            assertTrue(toasts[i], button.isClickable());
            ((EditText) a.findViewById(fields[i])).setText("  " + values[i] + " ");
        }
        // Spaces alone count as empty.
        ((EditText) a.findViewById(R.id.register_teacher_name)).setText("   ");
        // All five fields are filled at this point, yet a name of spaces alone still stops
        // registration at the first field.
        click(button);
        idle();
        assertEquals("请输入您的姓名！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void teacherRegistersWithTheUploadedLogoAndTheNewAccountLogsIn() throws Exception {
        RegisterTeacherActivity a = Robolectric.buildActivity(RegisterTeacherActivity.class).setup().get();
        ImageView logo = a.findViewById(R.id.img_teacher_logo);
        Drawable before = logo.getDrawable();
        pickLogo(a);

        // Checked before any looper run: the logo answer starts the upload and shows the progress
        // dialog at once, and running the looper could already have closed it.
        assertTrue(ShadowDialog.getLatestDialog() instanceof custom.ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Waits on both conditions: the server has the file, and the dialog is closed, which shows
        // the screen has handled the reply.
        TestSupport.waitFor(() -> !s.getUploadedFiles().isEmpty() && !ShadowDialog.getLatestDialog().isShowing());

        // The cropped copy the picker stand-in made is what reaches param8.
        File[] cut = PictureFileUtils.getCacheDir(a).listFiles((dir, name) -> name.startsWith("cut_"));
        // Exactly one cropped copy exists in the picture library's cache. Its name must equal the
        // last path segment of the uploaded name: for "x/y/cut_1.png" the index after the last '/'
        // gives "cut_1.png". With no '/' at all, lastIndexOf returns -1 and the whole name is
        // compared.
        assertEquals(1, cut.length);
        BackendServer.UploadedFile up = s.getUploadedFiles().get(0);
        assertEquals(cut[0].getName(), up.fullname.substring(up.fullname.lastIndexOf('/') + 1));
        assertArrayEquals(Files.readAllBytes(cut[0].toPath()), up.data);
        // Null means no toast at all was shown in this test, error or otherwise.
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        // The logo now shows the picked image in place of its initial drawable.
        assertNotSame(before, logo.getDrawable());

        // Unlike the empty-field test, the department is filled here and is checked on the stored
        // account.
        fill(a, new int[]{R.id.register_teacher_name, R.id.register_teacher_no, R.id.register_teacher_phonenumber,
                R.id.register_teacher_pwd, R.id.register_teacher_sex, R.id.register_teacher_department},
                "王老师", "T1001", "13800138009", "Pass1234", "男", "内科");
        registerAndLogIn(a, R.id.btn_register_teacher, "T1001");
        JsonObject account = s.getAccount("T1001");
        assertEquals("teacher", account.get("usertype").getAsString());
        assertEquals("内科", account.get("department").getAsString());
        // The stored photo URL must be the URL the server returned for this upload, so the screen
        // passes the upload reply into the registration.
        assertEquals(up.url, account.get("photourl").getAsString());
    }

    @Test
    public void teacherRegistrationWithATakenNumberShowsTheReasonAndStays() {
        // The number used here already belongs to an existing server account, checked at the end.
        RegisterTeacherActivity a = Robolectric.buildActivity(RegisterTeacherActivity.class).setup().get();
        fill(a, new int[]{R.id.register_teacher_name, R.id.register_teacher_no, R.id.register_teacher_phonenumber,
                R.id.register_teacher_pwd, R.id.register_teacher_sex}, "王老师", "zhangwei", "13800138009", "Pass1234", "男");
        View button = a.findViewById(R.id.btn_register_teacher);
        // Drains the tasks left from setup first, so that the single task run below is the tap
        // itself.
        idle();
        click(button);
        // Only the posted tap runs: a full idle could already take the fast reply that enables the button again.
        shadowOf(Looper.getMainLooper()).runOneTask();
        // The button is disabled while the registration request is outstanding.
        assertFalse(button.isClickable());
        TestSupport.waitFor(() -> "该工号/学号已注册：zhangwei".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(button.isClickable());
        // The screen stays open, so the user can correct the number.
        assertFalse(a.isFinishing());
        // The existing account keeps its own name; the failed registration did not overwrite it.
        assertEquals("张伟", s.getAccount("zhangwei").get("name").getAsString());
    }

    @Test
    public void teacherLogoWithoutParam8ToastsAndClosesTheDialog() throws Exception {
        // Fetches the configuration again to get an editable copy; setUp stored it but kept no
        // reference.
        JsonObject conf = TestSupport.chooseUnit(s, "中原医学院");
        conf.remove("param8");
        // Replaces the stored configuration before the activity is built, so the screen sees the
        // version without param8.
        BaseApplication.getInstance().setBasicConfInfo(conf.toString());
        RegisterTeacherActivity a = Robolectric.buildActivity(RegisterTeacherActivity.class).setup().get();
        pickLogo(a);
        idle();
        assertEquals("地址参数有误！", ShadowToast.getTextOfLatestToast());
        // The progress dialog that the logo pick opened is closed again, and nothing reaches the
        // server.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(s.getUploadedFiles().isEmpty());
    }

    @Test
    public void teacherBackReturnsResult5() {
        // The back button finishes the teacher screen with result code 5 (the student screen uses
        // 4).
        RegisterTeacherActivity a = Robolectric.buildActivity(RegisterTeacherActivity.class).setup().get();
        click(a.findViewById(R.id.register_back));
        assertEquals(5, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }

    // ------------------------------------------------------------------ student

    @Test
    public void studentSexPickerPreselectsTheCurrentValueAndStoresTheChoice() {
        // The field is set to the second option before the popup opens. The adapter draws the row
        // matching the current value in black and the other rows in #999999.
        RegisterStudentActivity a = Robolectric.buildActivity(RegisterStudentActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.register_user_sex)).setText("女");
        View button = a.findViewById(R.id.btn_img_sex);
        click(button);
        assertFalse(button.isClickable());
        PopupWindow popup = waitForPopup();
        ListView list = popup.getContentView().findViewById(R.id.lv_user_register);
        RegisterUserAdapter adapter = (RegisterUserAdapter) list.getAdapter();
        assertEquals(2, adapter.getCount());
        assertEquals("男", adapter.getItem(0));
        assertEquals("女", adapter.getItem(1));
        // rowColor builds a fresh row view on each call, so each colour reflects the adapter's
        // current selection.
        assertEquals(Color.parseColor("#999999"), rowColor(adapter, list, 0));
        assertEquals(Color.BLACK, rowColor(adapter, list, 1));

        // Tapping row 0 moves the black highlight to that row before confirm.
        list.performItemClick(adapter.getView(0, null, list), 0, 0);
        assertEquals(Color.BLACK, rowColor(adapter, list, 0));
        popup.getContentView().findViewById(R.id.tv_confirm).performClick();
        idle();
        assertEquals("男", text(a, R.id.register_user_sex));
        assertFalse(popup.isShowing());
        assertTrue(button.isClickable());
    }

    @Test
    public void studentClassPickerListsTheClassesAndStoresTheChoice() {
        // The class already in the field is the third of the four classes the server lists, so row
        // 2 is drawn black and row 0 grey.
        RegisterStudentActivity a = Robolectric.buildActivity(RegisterStudentActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.register_user_class)).setText("护理学2017级1班");
        click(a.findViewById(R.id.btn_administrative_class));
        PopupWindow popup = waitForPopup();
        assertEquals("选择班级", ((TextView) popup.getContentView().findViewById(R.id.tv_user_title)).getText().toString());
        ListView list = popup.getContentView().findViewById(R.id.lv_user_register);
        RegisterUserAdapter adapter = (RegisterUserAdapter) list.getAdapter();
        assertEquals(4, adapter.getCount());
        assertEquals(Color.BLACK, rowColor(adapter, list, 2));
        assertEquals(Color.parseColor("#999999"), rowColor(adapter, list, 0));

        // Row 1 is chosen; confirm writes its class into the field.
        list.performItemClick(adapter.getView(1, null, list), 1, 1);
        popup.getContentView().findViewById(R.id.tv_confirm).performClick();
        idle();
        assertEquals("临床医学2016级2班", text(a, R.id.register_user_class));
        assertFalse(popup.isShowing());
    }

    @Test
    public void studentRegistersWithTheCroppedPhotoAndTheNewAccountLogsIn() throws Exception {
        // Clears cached roots before the activity builds any content URI for this test's storage
        // folder.
        freshFileProvider();
        // Storage is mounted and read access granted up front, so choosing the gallery leads
        // straight to its intent.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        RegisterStudentActivity a = Robolectric.buildActivity(RegisterStudentActivity.class).setup().get();
        ShadowActivity sa = shadowOf(a);
        ImageView logo = a.findViewById(R.id.img_user_logo);
        Drawable before = logo.getDrawable();

        // Gallery: the picked image goes through the crop screen, is shown and uploaded to param8.
        choosePhotoSource(a, 1);
        ShadowActivity.IntentForResult gallery = sa.getNextStartedActivityForResult();
        // 0xa0 is the request code the screen uses for the gallery.
        assertEquals(0xa0, gallery.requestCode);
        File picked = writeImage(new File(Environment.getExternalStorageDirectory(), "DCIM/picked.png"));
        // Answering the gallery makes the screen start the crop screen for the picked file.
        sa.receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ShadowActivity.IntentForResult crop = sa.getNextStartedActivityForResult();
        assertEquals(UCrop.REQUEST_CROP, crop.requestCode);
        // The crop input is a content URI under the app's FileProvider authority, not the raw file
        // URI that was picked.
        assertEquals("com.zz.fileprovider", ((Uri) crop.intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI)).getAuthority());
        // Runs the crop screen itself with the request intent, then feeds its own result back, so
        // the upload receives a real cropped file.
        ShadowActivity cropped = shadowOf(Robolectric.buildActivity(UCropActivity.class, crop.intent).setup().get());
        assertEquals(Activity.RESULT_OK, cropped.getResultCode());
        sa.receiveResult(crop.intent, Activity.RESULT_OK, cropped.getResultIntent());
        // Uploading and showing the photo happen after the result arrives, so the looper is run
        // until the drawable changes.
        TestSupport.waitFor(() -> logo.getDrawable() != before);
        // The student upload is named crop_photo.jpg, where the teacher upload carries a cache
        // path.
        assertEquals("crop_photo.jpg", s.getUploadedFiles().get(0).fullname);

        fill(a, new int[]{R.id.register_user_name, R.id.register_user_no, R.id.register_phonenumber,
                R.id.register_user_pwd, R.id.register_user_sex}, "李同学", "S2001", "13800138010", "Pass1234", "女");
        // The class is asked for last.
        click(a.findViewById(R.id.btn_register));
        // No looper run is needed: the empty-class toast is shown within the tap.
        assertEquals("请选择您的班级！", ShadowToast.getTextOfLatestToast());
        ((EditText) a.findViewById(R.id.register_user_class)).setText("护理学2017级1班");
        registerAndLogIn(a, R.id.btn_register, "S2001");
        JsonObject account = s.getAccount("S2001");
        assertEquals("student", account.get("usertype").getAsString());
        assertEquals("护理学2017级1班", account.get("class").getAsString());
        // The account's photo URL is the one the server returned for the cropped upload.
        assertEquals(s.getUploadedFiles().get(0).url, account.get("photourl").getAsString());
    }

    @Test
    public void studentPhotoOpensCameraAfterPermissionsAndCropsItsPhoto() throws Exception {
        freshFileProvider();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        RegisterStudentActivity a = Robolectric.buildActivity(RegisterStudentActivity.class).setup().get();
        ShadowActivity sa = shadowOf(a);

        // Camera: the permissions are asked for first, and the camera opens once they are granted.
        choosePhotoSource(a, 0);
        ShadowActivity.PermissionsRequest request = sa.getLastRequestedPermission();
        // Both camera and storage read access are requested together under request code 3.
        assertEquals(3, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE},
                request.requestedPermissions);
        assertEquals(3, sa.getNextStartedActivityForResult().requestCode); // the system's permission screen
        // The callback is called directly with both denied: a toast is shown and no camera intent
        // is started.
        a.onRequestPermissionsResult(3, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("请允许打开相机！！", ShadowToast.getTextOfLatestToast());
        assertEquals(null, sa.getNextStartedActivityForResult());

        // The shadow application is granted both permissions as well, so its state agrees with the
        // granted callback that follows.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        a.onRequestPermissionsResult(3, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult camera = sa.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(0xa1, camera.requestCode);
        // The camera writes to a FileProvider content URI ending in /photo.jpg; the write-grant
        // flag lets the camera app write to it.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        assertEquals("com.zz.fileprovider", output.getAuthority());
        assertTrue(output.getPath().endsWith("/photo.jpg"));
        assertTrue((camera.intent.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
        // The logo is clickable again once the camera has been started.
        assertTrue(a.findViewById(R.id.img_user_logo).isClickable());

        // The photo taken goes to the crop screen, which writes crop_photo.jpg.
        sa.receiveResult(camera.intent, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult crop = sa.getNextStartedActivityForResult();
        assertEquals(UCrop.REQUEST_CROP, crop.requestCode);
        assertEquals(output, crop.intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI));
        // The crop writes to crop_photo.jpg at the root of external storage, the name that the
        // gallery test later sees uploaded.
        assertEquals(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "crop_photo.jpg")),
                crop.intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI));
    }

    @Test
    public void studentSexConfirmWithoutATapAfterTheCancelledPhotoPopupChangesNothing() {
        RegisterStudentActivity a = Robolectric.buildActivity(RegisterStudentActivity.class).setup().get();
        // Row 2 closes the photo popup without opening the camera or the gallery.
        choosePhotoSource(a, 2);
        click(a.findViewById(R.id.btn_img_sex));
        PopupWindow popup = waitForPopup();
        popup.getContentView().findViewById(R.id.tv_confirm).performClick();
        idle();
        // Confirming with no row tapped leaves the sex field empty instead of writing any option.
        assertEquals("", text(a, R.id.register_user_sex));
        assertFalse(popup.isShowing());
    }

    @Test
    public void studentBackReturnsResult4() {
        // The student screen finishes with result code 4.
        RegisterStudentActivity a = Robolectric.buildActivity(RegisterStudentActivity.class).setup().get();
        click(a.findViewById(R.id.register_back));
        assertEquals(4, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }

    // ------------------------------------------------------------------ helpers

    private static void fill(Activity a, int[] fields, String... values) {
        // Fields and values are paired by index; a values array shorter than fields throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < fields.length; i++) {
            ((EditText) a.findViewById(fields[i])).setText(values[i]);
        }
    }

    /** Taps register, waits for the success and logs in with the new account (its number as login name). */
    private void registerAndLogIn(Activity a, int button, String number) throws Exception {
        // The password is fixed as Pass1234 in the login below, so every caller must register with
        // that password.
        click(a.findViewById(button));
        // Runs the tap's posted work first; the server reply then arrives on another thread and is
        // waited for.
        idle();
        TestSupport.waitFor(() -> "注册成功！".equals(ShadowToast.getTextOfLatestToast()));
        // On success the screen finishes with RESULT_OK and its register button is enabled again.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
        assertTrue(a.findViewById(button).isClickable());
        // Uses the same envelope as chooseUnit: the command object sits under the key "1".
        String reply = TestSupport.post(s.getBaseUrl() + "usr/login",
                "{\"1\":{\"command\":\"usr/login\",\"accountname\":\"" + number + "\",\"password\":\"Pass1234\"}}");
        // An errcode of "0" marks a successful login; the full reply is the failure message.
        assertTrue(reply, reply.contains("\"errcode\":\"0\""));
    }

    private static void idle() {
        // Runs every task now due on the main looper; it does not wait for background threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static PopupWindow waitForPopup() {
        Application app = RuntimeEnvironment.getApplication();
        // The popup must also be showing, since an earlier popup that was dismissed would still
        // count as the latest one.
        TestSupport.waitFor(() -> shadowOf(app).getLatestPopupWindow() != null && shadowOf(app).getLatestPopupWindow().isShowing());
        return shadowOf(app).getLatestPopupWindow();
    }

    private static int rowColor(RegisterUserAdapter adapter, ListView list, int position) {
        // Reads the text colour of the tv_name view in a newly built row.
        return ((TextView) adapter.getView(position, null, list).findViewById(R.id.tv_name)).getCurrentTextColor();
    }

    /** Taps the logo, picks the row of the photo popup and confirms it. */
    private static void choosePhotoSource(RegisterStudentActivity a, int row) {
        // Row 0 opens the camera, row 1 the gallery and row 2 cancels, as the tests use them; only
        // row 1's label is checked.
        click(a.findViewById(R.id.img_user_logo));
        PopupWindow popup = waitForPopup();
        ListView list = popup.getContentView().findViewById(R.id.lv_user_register);
        assertEquals("从相册选择", list.getAdapter().getItem(1));
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        popup.getContentView().findViewById(R.id.tv_confirm).performClick();
        idle();
        assertFalse(popup.isShowing());
    }

    /** Taps the teacher logo, checks the picker request and answers it with a new 40x20 image. */
    private static void pickLogo(RegisterTeacherActivity a) throws Exception {
        click(a.findViewById(R.id.img_teacher_logo));
        ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        // The tap must have started an activity for a result before its intent can be examined.
        assertNotNull(picker);
        assertEquals(PictureConfig.CHOOSE_REQUEST, picker.requestCode);
        // The picker is a chooser that wraps an ACTION_GET_CONTENT intent.
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());
        Intent pick = picker.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

        // The answer carries a file URI for the image written under the app's files directory.
        File image = writeImage(new File(a.getFilesDir(), "logo.png"));
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
    }

    /** Writes a new 40x20 PNG image to the file. */
    private static File writeImage(File image) throws Exception {
        // Creates missing parents such as DCIM; the result is ignored, and a failure shows up when
        // the file is opened.
        image.getParentFile().mkdirs();
        // A 40x20 ARGB image filled red. PNG is lossless and ignores the quality value, and
        // compress returns false on failure, which the assertion catches.
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(image)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        return image;
    }

    /** FileProvider caches its roots per authority; the external storage folder differs from test to test. */
    @SuppressWarnings("unchecked")
    private static void freshFileProvider() throws Exception {
        // The cache is a static field, so it is read with a null target and cleared in place.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((HashMap<String, ?>) cache.get(null)).clear();
    }
}
