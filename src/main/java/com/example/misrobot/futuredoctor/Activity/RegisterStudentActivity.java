/*
 * Registers a student by collecting name, number, phone, password, sex, class and an optional
 * photo, then sending them to registerAccount. Sex and class are picked from a bottom popup built
 * by showSelectPopup. The class rows come from a conf/queryconflist request, keeping only entries
 * whose key is "class". The photo path runs from the photo popup through a permission check to the
 * camera or gallery, and onActivityResult hands the image to UCrop for cropping. The cropped file
 * is then uploaded, and its address is kept in mPhotoUrl for the registration JSON. All popups
 * share mPWindow and index, and each popup resets them when it is dismissed.
 */
package com.example.misrobot.futuredoctor.Activity;

import Crop.UCrop;
import Crop.UCropActivity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.example.misrobot.futuredoctor.Adapter.RegisterUserAdapter;
import com.example.misrobot.futuredoctor.Base.BaseActivity;
import com.example.misrobot.futuredoctor.R;
import com.example.misrobot.futuredoctor.Response.ConfResponse;
import com.example.utils.PhotoUtils;
import com.example.utils.StringUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import http.OkHttpUtils;
import http.callback.StringCallback;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.MediaType;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * xUtils sets the layout from ContentView and ties the ViewInject fields and Event methods to view
 * ids in that layout.
 */
@ContentView(value = R.layout.activity_register_user)
public class RegisterStudentActivity extends BaseActivity {

    // ----------------------------外部变量-----------------------------

    public static int RESULT_BACK_STUDENT = 0x0004;


    //----------------------------相机变量 -------------------------------

    private static final int CODE_GALLERY_REQUEST = 0xa0;
    /**
     * The camera result goes straight to cropping imageUri, while the gallery result is first
     * turned into a Uri by PhotoUtils.getPath.
     */
    private static final int CODE_CAMERA_REQUEST = 0xa1;
    private static final int CODE_RESULT_REQUEST = 0xa2;

    //系统授权
    private static final int CAMERA_PERMISSIONS_REQUEST_CODE = 0x0003;
    /**
     * These codes route onRequestPermissionsResult: the storage request asks only for
     * READ_EXTERNAL_STORAGE, and the camera request asks for CAMERA and READ_EXTERNAL_STORAGE
     * together.
     */
    private static final int STORAGE_PERMISSIONS_REQUEST_CODE = 0x0004;

    /**
     * Set to the file Uri of fileCropUri before each crop; mDestinationUri gets the same value and
     * is the output UCrop is given.
     */
    private Uri cropImageUri;
    /**
     * Where the camera writes its shot: a file Uri of fileUri, or on Android N and later a
     * FileProvider content Uri, because file Uris can't be handed to another app there.
     */
    private Uri imageUri;
    private Uri mDestinationUri;


    private static final int output_X = 150;
    private static final int output_Y = 150;

    //----------------------------控件变量 -------------------------------

    @ViewInject(R.id.register_back)
    private ImageButton mBtnBack;

    @ViewInject(R.id.btn_register)
    private Button mBtnRegsiter;

    @ViewInject(R.id.img_user_logo)
    private ImageButton mBtnUserLogo;

    @ViewInject(R.id.register_user_class)
    private EditText mRegisterUserAdministrativeClass;

    @ViewInject(R.id.btn_img_sex)
    private ImageButton mBtnUserSex;

    @ViewInject(R.id.register_phonenumber)
    private EditText mRegisterUserNumber;

    @ViewInject(R.id.register_user_sex)
    private EditText mRegisterUserSex;

    @ViewInject(R.id.register_user_class)
    private EditText mRegisterUserClass;

    @ViewInject(R.id.register_user_pwd)
    private EditText mRegisterUserPwd;

    @ViewInject(R.id.btn_img_class)
    private ImageButton mBtnUserClass;

    @ViewInject(R.id.register_user_no)
    private EditText mRegisterUserNo;

    @ViewInject(R.id.register_user_name)
    private EditText mRegisterUserName;

    @ViewInject(R.id.btn_administrative_class)
    private ImageButton mBtnUserAdministrative;

    //-------------------------------------临时变量-----------------------

    private Handler mHandler = new Handler();

    /**
     * One popup slot used by the sex, class and photo popups; the dismiss listeners set it back to
     * null.
     */
    private PopupWindow mPWindow;

    /**
     * This is shared by the sex, class and photo popups. It holds the last tapped row, and -1 means
     * nothing has been tapped since the popup opened: each popup clears it when it closes.
     */
    private int index = -1;

    /**
     * Camera output file (photo.jpg at the external storage root), created in initData.
     */
    private File fileUri = null;

    /**
     * Crop output file (crop_photo.jpg at the external storage root); both camera and gallery
     * images are cropped into it.
     */
    private File fileCropUri = null;

    private Gson mGson = new Gson();

    /**
     * 上传后的头像地址，随注册信息提交
     */
    private String mPhotoUrl = null;


    //--------------------------------功能性函数 ----------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initData must run first because the camera and crop steps read fileUri and fileCropUri.
        initData();
        initView();

        //设置软键盘的适应性
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_MASK_STATE);
        //禁止屏幕休眠
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled camera, gallery or crop returns a code other than RESULT_OK, so nothing
        // changes and the old photo stays.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case CODE_GALLERY_REQUEST:
                    if (hasSdcard()) {
                        cropImageUri = Uri.fromFile(fileCropUri);
                        // The picked item is turned into a filesystem path and parsed back into a
                        // Uri, so on N and later it can be wrapped as a File for FileProvider.
                        Uri newUri = Uri.parse(PhotoUtils.getPath(this, data.getData()));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            newUri = FileProvider.getUriForFile(this, "com.zz.fileprovider", new File(newUri.getPath()));
                        }
                        mDestinationUri = cropImageUri;
                        startCropActivity(newUri);
                    } else {
                        showToast("设备没有SD卡！");
                    }
                    break;
                // No storage check here, because autoObtainCameraPermission and
                // onRequestPermissionsResult only launch the camera after hasSdcard passed.
                case CODE_CAMERA_REQUEST:
                    cropImageUri = Uri.fromFile(fileCropUri);
                    mDestinationUri = cropImageUri;
                    startCropActivity(imageUri);
                    break;
                case UCrop.REQUEST_CROP:
                    // 上传裁剪后的头像，成功后显示，地址留给注册请求
                    final String path = data.getData().getPath();
                    // The callback keeps the url and shows the cropped bitmap only when url is
                    // non-null, so a failed upload leaves mPhotoUrl and the avatar as they were.
                    upLoadFile(path, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String url) {
                            if (url != null) {
                                mPhotoUrl = url;
                                mBtnUserLogo.setImageBitmap(BitmapFactory.decodeFile(path));
                            }
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    }

    /************************* 初始函数   **********************************************/

    //初始化视图
    @Override
    protected void initView() {

    }

    //初始化数据
    @Override
    protected void initData() {
        // Both paths are fixed, so each new photo or crop overwrites the previous file.
        fileUri = new File(Environment.getExternalStorageDirectory().getPath() + "/photo.jpg");
        fileCropUri = new File(Environment.getExternalStorageDirectory().getPath() + "/crop_photo.jpg");
    }

    //异常退出
    @Override
    protected void exceptionExitSave() {

    }

    /************************* 事件函数 **********************************************/

    @Event(value = {R.id.register_back}) //返回事件
    private void back(View view) {
        Intent intent = new Intent();
        // The activity that started this screen receives RESULT_BACK_STUDENT and an empty Intent.
        setResult(RESULT_BACK_STUDENT, intent);
        finish();
    }

    @Event(value = {R.id.btn_img_sex}) //选择性别
    private void selectUserSex(View view) {
        // 调整选择控件样式 仅在用户点击的时候上箭头：
        mRegisterUserSex.setTextColor(Color.BLACK);
        // Disabled so a second tap can't open another popup over this one; the dismiss listener in
        // showSelectPopup enables it again.
        mBtnUserSex.setClickable(false);
        mBtnUserSex.setImageResource(R.drawable.img_up);

        final List<String> data = new ArrayList<String>();
        data.add("男");
        data.add("女");
        showSelectPopup("选择性别", data, mRegisterUserSex, mBtnUserSex);
    }

    /**
     * 条形弹出框：从 data 中选一项填入 field；button 为打开它的按钮，关闭时恢复可点击
     */
    private void showSelectPopup(final String title, final List<String> data, final EditText field, final ImageButton button) {
        // Posted to mHandler, so the popup is built on the main thread after the current click or
        // network callback returns.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                View dialogView = LayoutInflater.from(RegisterStudentActivity.this).inflate(R.layout.dialogo_select_sex, null);
                WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
                wm.getDefaultDisplay().getHeight();

                mPWindow = new PopupWindow(dialogView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                mPWindow.setBackgroundDrawable(new BitmapDrawable());
                mPWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                mPWindow.setAnimationStyle(R.style.CustomDialogAnimationStyle);
                // The popup closes on an outside touch only when getBasicConfInfo() returns
                // non-null; otherwise the confirm row is the way out.
                mPWindow.setOutsideTouchable(getBasicConfInfo() != null);
                mPWindow.setFocusable(true);
                mPWindow.showAtLocation(dialogView, Gravity.BOTTOM, 0, 0);

                TextView tv_title = (TextView) dialogView.findViewById(R.id.tv_user_title);
                TextView tv_confirm = (TextView) dialogView.findViewById(R.id.tv_confirm);
                ListView lv_sex = (ListView) dialogView.findViewById(R.id.lv_user_register);
                tv_title.setText(title);

                // The field's current text, such as "女", is matched against data so that row shows
                // as selected when the popup opens.
                String configureInfo = field.getText().toString().trim();

                // 设置退出监听

                mPWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        backgroundAlpha(1f);
                        mPWindow = null;
                        // Resetting index here keeps a tap from one popup from being applied by
                        // the next; the img_class icon is set for whichever button opened it.
                        index = -1;
                        button.setClickable(true);
                        button.setImageResource(R.drawable.img_class);
                    }
                });

                backgroundAlpha(0.8f);

                final RegisterUserAdapter adapter = new RegisterUserAdapter(RegisterStudentActivity.this, data);
                lv_sex.setAdapter(adapter);

                if (field.getText().toString().trim() != null) {
                    // getConfigureIndex gives -1 when the text matches no row, for example an
                    // empty field, so no row is highlighted.
                    int selectIndex = getConfigureIndex(configureInfo, data);
                    adapter.setSelectedPosition(selectIndex);
                }

                lv_sex.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                        adapter.setSelectedPosition(position);
                        // Only a tap sets index, so the preselected row alone doesn't count:
                        // confirming without a tap leaves the field unchanged.
                        index = position;
                        adapter.notifyDataSetChanged();
                    }
                });

                tv_confirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Both branches dismiss, which also runs the dismiss listener that
                        // restores the background, the button and index.
                        if (index != -1) {
                            // The index here is the row the user tapped in this popup.
                            field.setText(data.get(index));
                            index = -1;
                            mPWindow.dismiss();
                            mPWindow = null;

                            button.setImageResource(R.drawable.img_class);

                        } else {
                            mPWindow.dismiss();
                            mPWindow = null;

                            button.setImageResource(R.drawable.img_class);

                        }
                    }
                });
            }
        });
    }

    @Event(value = {R.id.btn_img_class}) // 班级选择
    private void selectUserClass(View view) {

        getStudentClass();
    }

    private void getStudentClass() {
        // getUrl supplies the server base, and the command path is appended to it for the POST.
        String url = getUrl();

        JSONObject jsonFileObjectPack = new JSONObject();

        try {
            JSONObject jsonFileObject = new JSONObject();

            jsonFileObject.put("command", "conf/queryconflist");
            jsonFileObject.put("sessionid", "fdfggergergergsss");
            jsonFileObject.put("loginid", "312");
            jsonFileObject.put("pagenum", 1);
            jsonFileObject.put("perpagenum", 20);
            jsonFileObject.put("idorname", "");

            // The request wraps the command object under key "1", and onResponse reads the reply
            // from the same "1" key.
            jsonFileObjectPack.put("1", jsonFileObject);

        } catch (JSONException e) {
            e.printStackTrace();
            showToast("初始化Json出错！" + e);
            return;
        }

        OkHttpUtils
                .postString()
                .url(url + "conf/queryconflist")
                .addHeader("Connection", "close")
                .content(jsonFileObjectPack.toString())
                .mediaType(MediaType.parse("application/json; charset=utf-8"))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        showToast("网络连接失败, 请保证您的WiFi连接正常!");
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        System.out.print(response);

                        ConfResponse<ConfResponse.ConfBean> Response;
                        try {
                            // The reply is parsed as a map from key to ConfResponse, and any parse
                            // exception shows a toast and stops there.
                            Type confType = new TypeToken<HashMap<String, ConfResponse<ConfResponse.ConfBean>>>() {}.getType();
                            HashMap<String, ConfResponse<ConfResponse.ConfBean>> hashMap = mGson.fromJson(response, confType);
                            Response = hashMap.get("1");
                        } catch (Exception e) {
                            showToast("Json解析出错!");
                            return;
                        }
                        if (Response == null) {
                            showToast(getResources().getString(R.string.data_format_error));
                        } else if (!"0".equals(Response.getErrcode())) {
                            showToast(Response.getErrdesc());
                        } else if (Response.getConflist() != null && !Response.getConflist().isEmpty()) {
                            // An empty or null list opens no popup and shows no message.
                            selectStudentClass(Response.getConflist());
                        }
                    }
                });
    }

    /**
     * PopupWindow选择班级
     */
    private void selectStudentClass(List<ConfResponse.ConfBean> confList) {
        List<String> data = new ArrayList<String>();
        for (ConfResponse.ConfBean conf : confList) {
            // Only entries whose key is "class" become rows, so if none match the popup opens with
            // no rows.
            if ("class".equals(conf.getKey())) {
                data.add(conf.getName());
            }
        }
        // The chosen name goes into mRegisterUserClass, and mBtnUserClass is re-enabled when the
        // popup closes.
        showSelectPopup("选择班级", data, mRegisterUserClass, mBtnUserClass);
    }

    @Event(value = {R.id.btn_administrative_class}) // 行政班级
    private void selectUserAdministrative(View view) {
        // 行政班级与班级是同一个 register_user_class
        getStudentClass();
    }

    @Event(value = {R.id.img_user_logo}) // 选择头像
    private void selectUserLogo(View view) {
        // Re-enabled only by this popup's dismiss listener, which means tapping the avatar again
        // works only after the popup closes.
        mBtnUserLogo.setClickable(false);

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                View dialogView = LayoutInflater.from(RegisterStudentActivity.this).inflate(R.layout.dialogo_select_sex, null);
                WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
                wm.getDefaultDisplay().getHeight();

                mPWindow = new PopupWindow(dialogView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                mPWindow.setBackgroundDrawable(new BitmapDrawable());
                mPWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                mPWindow.setAnimationStyle(R.style.CustomDialogAnimationStyle);
                mPWindow.setOutsideTouchable(getBasicConfInfo() != null);
                mPWindow.setFocusable(true);
                mPWindow.showAtLocation(dialogView, Gravity.BOTTOM, 0, 0);

                TextView tv_title = (TextView) dialogView.findViewById(R.id.tv_user_title);
                TextView tv_confirm = (TextView) dialogView.findViewById(R.id.tv_confirm);
                ListView lv_sex = (ListView) dialogView.findViewById(R.id.lv_user_register);
                tv_title.setText("照片选择");


                // Row positions drive the confirm switch: 0 takes a photo, 1 opens the gallery, 2
                // cancels.
                final List<String> data = new ArrayList<String>();
                data.add("拍照");
                data.add("从相册选择");
                data.add("取消");

                // 设置退出监听

                mPWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        backgroundAlpha(1f);
                        mPWindow = null;
                        index = -1;
                        mBtnUserLogo.setClickable(true);
                    }
                });

                backgroundAlpha(0.8f);

                final RegisterUserAdapter adapter = new RegisterUserAdapter(RegisterStudentActivity.this, data);
                lv_sex.setAdapter(adapter);


                lv_sex.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                        adapter.setSelectedPosition(position);
                        index = position;
                        adapter.notifyDataSetChanged();
                    }
                });

                tv_confirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Choosing cancel (2) or tapping no row only dismisses; the camera or
                        // gallery is started before the popup closes.
                        if (index != -1 && index != 2) {
                            switch (index) {
                                case 0://拍照
                                    autoObtainCameraPermission();
                                    break;
                                case 1://从相册中选择
                                    autoObtainStoragePermission();
                                    break;
                                default:
                                    return;
                            }
                            index = -1;
                            mPWindow.dismiss();
                            mPWindow = null;
                        } else {
                            mPWindow.dismiss();
                            mPWindow = null;
                        }
                    }
                });
            }
        });
    }

    @Event(value = {R.id.btn_register})
    private void registerUser(View view) {
        // Disabled to block repeat submits; it is enabled again on a failed check, and otherwise
        // the button is passed to registerAccount.
        mBtnRegsiter.setClickable(false);

        String ID_NAME = mRegisterUserName.getText().toString().trim();
        String ID_NUMBER = mRegisterUserNo.getText().toString().trim();
        String PHONE_NUMBER = mRegisterUserNumber.getText().toString().trim();
        String CODE = mRegisterUserPwd.getText().toString().trim();
        String SEX = mRegisterUserSex.getText().toString().trim();
        String CLASS = mRegisterUserClass.getText().toString().trim();

        // 与教师注册相同的顺序和提示，最后检查班级
        String[] values = {ID_NAME, ID_NUMBER, PHONE_NUMBER, CODE, SEX, CLASS};
        String[] hints = {"请输入您的姓名！", "请输入您的学号！", "请输入您的手机号！", "请输入您的密码！", "请选择您的性别！", "请选择您的班级！"};
        // Fields are checked in the order of values, and the first empty one decides the toast:
        // with a name but no number, "请输入您的学号！" is shown.
        for (int i = 0; i < values.length; i++) {
            if (StringUtils.nullOrEmpty(values[i])) {
                showToast(hints[i]);
                mBtnRegsiter.setClickable(true);
                return;
            }
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("usertype", "student");
            jsonObject.put("name", ID_NAME);
            jsonObject.put("number", ID_NUMBER);
            jsonObject.put("mobile", PHONE_NUMBER);
            jsonObject.put("password", CODE);
            jsonObject.put("sex", SEX);
            jsonObject.put("class", CLASS);
            // org.json drops the key when the value is null, so photourl is absent from the
            // request if no photo was uploaded.
            jsonObject.put("photourl", mPhotoUrl);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A JSONException above is only printed, so the request is still sent with the fields put
        // so far.
        registerAccount(jsonObject, mBtnRegsiter);
    }


    /************************* 功能函数 **********************************************/

    /**
     * 设置裁剪相关的信息
     */
    private void startCropActivity(@NonNull Uri uri) {
        // The source is the camera or gallery Uri, and the output is mDestinationUri; the result
        // comes back to onActivityResult as UCrop.REQUEST_CROP.
        UCrop uCrop = UCrop.of(uri, mDestinationUri);
        uCrop.withTargetActivity(UCropActivity.class);
        uCrop.start(RegisterStudentActivity.this);
    }

    /**
     * 获得配置信息参数的索引
     */
    private int getConfigureIndex(String name, List<String> info) {
        // Returns the last matching position, or -1: "女" in ["男", "女"] gives 1.
        int index = -1;
        for (int i = 0; i < info.size(); i++) {
            if (name.equals(info.get(i))) {
                index = i;
            }
        }
        return index;
    }

    /**
     * 0.8f dims the screen while a popup is open, and the dismiss listeners pass 1f to restore it.
     */
    public void backgroundAlpha(float bgAlpha) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = bgAlpha; //0.0-1.0
        getWindow().setAttributes(lp);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    public static boolean hasSdcard() {
        String state = Environment.getExternalStorageState();
        // Storage counts as available only when it is MEDIA_MOUNTED; a read-only mount returns
        // false.
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        } else {
            return false;
        }
    }

    private void autoObtainStoragePermission() {
        // Without the permission, the gallery opens from onRequestPermissionsResult once the
        // request is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}
                    , STORAGE_PERMISSIONS_REQUEST_CODE);
        } else { //有权限直接调用系统图库
            PhotoUtils.openPic(this, CODE_GALLERY_REQUEST);
        }
    }

    private void autoObtainCameraPermission() {
        // The camera needs both CAMERA and READ_EXTERNAL_STORAGE; if either is missing, both are
        // requested together.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            if (hasSdcard()) {
                imageUri = Uri.fromFile(fileUri);
                //通过FileProvider创建一个content类型的Uri
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    imageUri = FileProvider.getUriForFile(this, "com.zz.fileprovider", fileUri);
                PhotoUtils.takePicture(this, imageUri, CODE_CAMERA_REQUEST);
            } else {
                showToast("设备没有SD卡");
            }
        } else {
            // This is true after the user has denied once, so the toast notes that, but the
            // request is still made.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this
                    , Manifest.permission.CAMERA)) {
                showToast("您已经拒绝过一次");
            }
            // The answer comes back to onRequestPermissionsResult under
            // CAMERA_PERMISSIONS_REQUEST_CODE.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE}
                    , CAMERA_PERMISSIONS_REQUEST_CODE);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case CAMERA_PERMISSIONS_REQUEST_CODE:
                // Only grantResults[0] is read, which is the result for CAMERA, the first
                // permission in the request.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (hasSdcard()) {
                        imageUri = Uri.fromFile(fileUri);
                        //通过FileProvider创建一个content类型的Uri
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                            imageUri = FileProvider.getUriForFile(this, "com.zz.fileprovider", fileUri);
                        PhotoUtils.takePicture(this, imageUri, CODE_CAMERA_REQUEST);
                    } else {
                        showToast("设备没有SD卡");
                    }
                } else {
                    showToast("请允许打开相机！！");
                }
                break;
            case STORAGE_PERMISSIONS_REQUEST_CODE:
                // A grant opens the gallery straight away, so the user doesn't have to tap the
                // photo row again.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    PhotoUtils.openPic(this, CODE_GALLERY_REQUEST);
                } else {
                    showToast("请允许打操作SDCard！！");
                }
                break;
        }
    }
}
