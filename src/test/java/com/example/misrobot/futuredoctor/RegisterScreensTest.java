package com.example.misrobot.futuredoctor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashMap;

import backend.BackendServer;

/** Issue 10: the teacher and student registration screens against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RegisterScreensTest {
    private BackendServer s;

    @Before
    public void setUp() throws Exception {
        s = TestSupport.startBackend();
        TestSupport.chooseUnit(s, "中原医学院");
    }

    @After
    public void tearDown() {
        s.stop();
    }

    // ------------------------------------------------------------------ teacher

    @Test
    public void teacherTitleLookupPutsTheChosenTitleInTheField() {
        RegisterTeacherActivity a = Robolectric.buildActivity(RegisterTeacherActivity.class).setup().get();
        View button = a.findViewById(R.id.btn_teacher_title);
        click(button);
        assertFalse(button.isClickable());

        PopupWindow popup = waitForPopup();
        ListView list = popup.getContentView().findViewById(R.id.lv_user_register);
        assertEquals("选择职位", ((TextView) popup.getContentView().findViewById(R.id.tv_user_title)).getText().toString());
        RegisterUserAdapter adapter = (RegisterUserAdapter) list.getAdapter();
        assertEquals(7, adapter.getCount());
        assertEquals("副主任医师", adapter.getItem(2));

        list.performItemClick(adapter.getView(2, null, list), 2, 2);
        popup.getContentView().findViewById(R.id.tv_confirm).performClick();
        idle();
        assertEquals("副主任医师", text(a, R.id.register_teacher_title));
        assertFalse(popup.isShowing());
        assertTrue(button.isClickable());
    }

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

    @Test
    public void teacherRegistrationReportsTheFirstEmptyFieldAndFreesTheButton() {
        RegisterTeacherActivity a = Robolectric.buildActivity(RegisterTeacherActivity.class).setup().get();
        View button = a.findViewById(R.id.btn_register_teacher);
        int[] fields = {R.id.register_teacher_name, R.id.register_teacher_no, R.id.register_teacher_phonenumber,
                R.id.register_teacher_pwd, R.id.register_teacher_sex};
        String[] values = {"王老师", "T1001", "13800138009", "Pass1234", "男"};
        String[] toasts = {"请输入您的姓名！", "请输入您的工号！", "请输入您的手机号！", "请输入您的密码！", "请选择您的性别！"};
        for (int i = 0; i < fields.length; i++) {
            ShadowToast.reset();
            click(button);
            idle();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertTrue(toasts[i], button.isClickable());
            ((EditText) a.findViewById(fields[i])).setText("  " + values[i] + " ");
        }
        // Spaces alone count as empty.
        ((EditText) a.findViewById(R.id.register_teacher_name)).setText("   ");
        click(button);
        idle();
        assertEquals("请输入您的姓名！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void teacherLogoIsUploadedToParam8AndTheDialogCloses() throws Exception {
        RegisterTeacherActivity a = Robolectric.buildActivity(RegisterTeacherActivity.class).setup().get();
        pickLogo(a);

        assertTrue(ShadowDialog.getLatestDialog() instanceof custom.ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        TestSupport.waitFor(() -> !s.getUploadedFiles().isEmpty() && !ShadowDialog.getLatestDialog().isShowing());

        // The cropped copy the picker stand-in made is what reaches param8.
        File[] cut = PictureFileUtils.getCacheDir(a).listFiles((dir, name) -> name.startsWith("cut_"));
        assertEquals(1, cut.length);
        BackendServer.UploadedFile up = s.getUploadedFiles().get(0);
        assertEquals(cut[0].getName(), up.fullname.substring(up.fullname.lastIndexOf('/') + 1));
        assertArrayEquals(Files.readAllBytes(cut[0].toPath()), up.data);
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void teacherLogoWithoutParam8ToastsAndClosesTheDialog() throws Exception {
        JsonObject conf = TestSupport.chooseUnit(s, "中原医学院");
        conf.remove("param8");
        BaseApplication.getInstance().setBasicConfInfo(conf.toString());
        RegisterTeacherActivity a = Robolectric.buildActivity(RegisterTeacherActivity.class).setup().get();
        pickLogo(a);
        idle();
        assertEquals("地址参数有误！", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(s.getUploadedFiles().isEmpty());
    }

    @Test
    public void teacherBackReturnsResult5() {
        RegisterTeacherActivity a = Robolectric.buildActivity(RegisterTeacherActivity.class).setup().get();
        click(a.findViewById(R.id.register_back));
        assertEquals(5, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }

    // ------------------------------------------------------------------ student

    @Test
    public void studentSexPickerPreselectsTheCurrentValueAndStoresTheChoice() {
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
        assertEquals(Color.parseColor("#999999"), rowColor(adapter, list, 0));
        assertEquals(Color.BLACK, rowColor(adapter, list, 1));

        list.performItemClick(adapter.getView(0, null, list), 0, 0);
        assertEquals(Color.BLACK, rowColor(adapter, list, 0));
        popup.getContentView().findViewById(R.id.tv_confirm).performClick();
        idle();
        assertEquals("男", text(a, R.id.register_user_sex));
        assertFalse(popup.isShowing());
        assertTrue(button.isClickable());
    }

    @Test
    public void studentClassLookupReachesTheServer() {
        RegisterStudentActivity a = Robolectric.buildActivity(RegisterStudentActivity.class).setup().get();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            click(a.findViewById(R.id.btn_img_class));
            // The screen only prints the reply: the first page of class entries from conf/queryconflist.
            TestSupport.waitFor(() -> out.toString("UTF-8").contains("\"conflist\""));
        } finally {
            System.setOut(old);
        }
        String printed = new String(out.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
        assertTrue(printed, printed.contains("\"command\":\"conf/queryconflist\""));
        assertTrue(printed, printed.contains("\"errcode\":\"0\""));
        assertTrue(printed, printed.contains("临床医学2016级1班"));
    }

    @Test
    public void studentPhotoOpensCameraAfterPermissionsAndGalleryThroughTheFileProvider() throws Exception {
        freshFileProvider();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        RegisterStudentActivity a = Robolectric.buildActivity(RegisterStudentActivity.class).setup().get();
        ShadowActivity sa = shadowOf(a);

        // Camera: the permissions are asked for first, and the camera opens once they are granted.
        choosePhotoSource(a, 0);
        ShadowActivity.PermissionsRequest request = sa.getLastRequestedPermission();
        assertEquals(3, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE},
                request.requestedPermissions);
        assertEquals(3, sa.getNextStartedActivityForResult().requestCode); // the system's permission screen
        a.onRequestPermissionsResult(3, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("请允许打开相机！！", ShadowToast.getTextOfLatestToast());
        assertEquals(null, sa.getNextStartedActivityForResult());

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        a.onRequestPermissionsResult(3, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult camera = sa.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(0xa1, camera.requestCode);
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        assertEquals("com.zz.fileprovider", output.getAuthority());
        assertTrue(output.getPath().endsWith("/photo.jpg"));
        assertTrue((camera.intent.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
        assertTrue(a.findViewById(R.id.img_user_logo).isClickable());

        // Gallery: the permission is held now, so the picker opens at once; its answer is resolved through PhotoUtils.
        choosePhotoSource(a, 1);
        ShadowActivity.IntentForResult gallery = sa.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        assertEquals("image/*", gallery.intent.getType());
        assertEquals(0xa0, gallery.requestCode);
        File picked = new File(Environment.getExternalStorageDirectory(), "DCIM/picked.jpg");
        picked.getParentFile().mkdirs();
        Files.write(picked.toPath(), new byte[]{1, 2, 3});
        sa.receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertFalse(a.isFinishing());
    }

    @Test
    public void studentBackReturnsResult4() {
        RegisterStudentActivity a = Robolectric.buildActivity(RegisterStudentActivity.class).setup().get();
        click(a.findViewById(R.id.register_back));
        assertEquals(4, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }

    // ------------------------------------------------------------------ helpers

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static PopupWindow waitForPopup() {
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.waitFor(() -> shadowOf(app).getLatestPopupWindow() != null && shadowOf(app).getLatestPopupWindow().isShowing());
        return shadowOf(app).getLatestPopupWindow();
    }

    private static int rowColor(RegisterUserAdapter adapter, ListView list, int position) {
        return ((TextView) adapter.getView(position, null, list).findViewById(R.id.tv_name)).getCurrentTextColor();
    }

    /** Taps the logo, picks the row of the photo popup and confirms it. */
    private static void choosePhotoSource(RegisterStudentActivity a, int row) {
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
        assertNotNull(picker);
        assertEquals(PictureConfig.CHOOSE_REQUEST, picker.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());
        Intent pick = picker.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

        File image = new File(a.getFilesDir(), "logo.png");
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(image)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
    }

    /** FileProvider caches its roots per authority; the external storage folder differs from test to test. */
    @SuppressWarnings("unchecked")
    private static void freshFileProvider() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((HashMap<String, ?>) cache.get(null)).clear();
    }
}
