/*
 * Runs the teacher registration form. It collects the typed fields and fetches a list of titles
 * from the server, which it offers in a bottom popup. It also lets the user pick and crop one
 * avatar image, uploads it at once, and then validates and submits everything through
 * registerAccount. The title button is disabled when its request starts and re-enabled on each
 * failure path or when the popup closes. The popup's callbacks share mPWindow and the field index,
 * where -1 means no pending pick. The avatar upload fills mPhotoUrl, which the submit step reads
 * when it runs, so an upload that finishes after register is pressed is not part of that request.
 */
package com.example.misrobot.futuredoctor.Activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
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
import com.example.misrobot.futuredoctor.Response.TeacherTitleResponse;
import com.example.utils.FileUtils;
import com.example.utils.StringUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;

import custom.ProgressDialog;

import http.OkHttpUtils;
import http.callback.StringCallback;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import okhttp3.Call;
import okhttp3.MediaType;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_teacher_register)
public class RegisterTeacherActivity extends BaseActivity {

    @ViewInject(R.id.register_teacher_name)
    private EditText mRegisterTeacherName;
    @ViewInject(R.id.register_teacher_no)
    private EditText mRegisterTeacherNo;
    @ViewInject(R.id.register_teacher_phonenumber)
    private EditText mRegisterTeacherNumber;
    @ViewInject(R.id.register_teacher_pwd)
    private EditText mRegisterTeacherPwd;
    @ViewInject(R.id.register_teacher_sex)
    private EditText mRegisterTeacherSex;
    @ViewInject(R.id.register_teacher_department)
    private EditText mRegisterTeacherDepartment;
    @ViewInject(R.id.register_teacher_title)
    private EditText mRegisterTeacherTitle;
    @ViewInject(R.id.register_teacher_mail)
    private EditText mRegisterTeacherMail;
    @ViewInject(R.id.btn_register_teacher)
    private Button mBtnRegsiterTeacher;
    @ViewInject(R.id.register_back)
    private ImageButton mBtnBack;
    @ViewInject(R.id.btn_teacher_sex)
    private ImageButton mBtnTeacherSex;
    @ViewInject(R.id.btn_teacher_department)
    private ImageButton mBtnTeacherDepartment;
    @ViewInject(R.id.btn_teacher_title)
    private ImageButton mBtnTeacherTitle;
    @ViewInject(R.id.img_teacher_logo)
    private ImageButton mBtnTeacherLogo;

    /**
     * Result code handed back by back(); it is public and static so the calling screen can compare
     * against it.
     */
    public static int RESULT_BACK_TEACHER = 5;

    //缓存，保证只有一个PopupWindow显示
    private PopupWindow mPWindow;
    private static final int CODE_GALLERY_REQUEST = 0xa0;
    private static final int CODE_CAMERA_REQUEST = 0xa1;
    private static final int CODE_RESULT_REQUEST = 0xa2;
    private static final int CAMERA_PERMISSIONS_REQUEST_CODE = 0x03;
    private static final int STORAGE_PERMISSIONS_REQUEST_CODE = 0x04;

    /**
     * Built while the activity is constructed on the main thread, so runnables posted here run on
     * the UI thread; both the title popup and the submit step go through it.
     */
    private Handler mHandler = new Handler();

    /*
     * 选择的PopupWindow指标
     */
    private int index = -1;

    /*
     * 图片的存储文件
     */
    private File fileUri = null;

    /*
     * 裁剪后图片的存储文件
     */
    private File fileCropUri = null;

    /*
     * 选中图片文件后的图片Uri
     */
    private Uri imageUri;

    /*
     * 裁剪后图片的Uri
     */
    private Uri cropImageUri;

    /*
     * 选择的位图
     */
    private Bitmap bitmap = null;

    /*
     * 上传后的头像地址，随注册信息提交
     */
    private String mPhotoUrl = null;

    /**
     * Gson解析Json
     */
    private Gson mGson = new Gson();

    /**
     * 显示对话框小圆圈
     */
    public ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initData only sets the two storage file paths and initView is empty, so the order
        // between these two calls has no effect here.
        initData();
        initView();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_MASK_STATE);

        //保持屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    }

    @Override
    protected void initView() {

    }

    @Override
    protected void initData() {
        //创建File对象，用于存储拍照后的图片
        fileUri = new File(Environment.getExternalStorageDirectory().getPath() + "/photo.jpg");
        fileCropUri = new File(Environment.getExternalStorageDirectory().getPath() + "/crop_photo.jpg");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return is handled; a cancelled picker falls through and changes
        // nothing.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case PictureConfig.CHOOSE_REQUEST:
                    // 图片选择结果回调
                    List<LocalMedia> selectList = PictureSelector.obtainMultipleResult(data);

                    // The picker runs in single selection mode with a maximum of one, so the first
                    // entry is the chosen image.
                    LocalMedia media = selectList.get(0);
                    // Crop is enabled in selectTeacherLogo; media not flagged as cut is ignored
                    // and nothing is uploaded.
                    if (media.isCut()) {
                        String path = media.getCutPath();

                        File path_file = new File(path);

                        FileUtils.getFileSize(path_file.getAbsolutePath());

                        if (path != null) {
                            // The blocking dialog opened here is closed by the callback in
                            // upLoadFile(String).
                            showProgressDialog("正在上传文件，请稍等...");
                            upLoadFile(path);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 点击返回
     * @param view
     */
    @Event(R.id.register_back)
    private void back(View view){
        // An empty result intent; the caller learns only the result code RESULT_BACK_TEACHER.
        Intent intent = new Intent();
        setResult(RESULT_BACK_TEACHER, intent);
        finish();
    }

    /**
     * 选择教授、主任医生等级
     */
    @Event(R.id.btn_teacher_title)
    private void registerTeacherTitle(View view){
        //更改控件字体颜色
        mRegisterTeacherTitle.setTextColor(Color.BLACK);
        //设置按钮为不可点击状态
        mBtnTeacherTitle.setClickable(false);
        //更改点击后背景图片
        mBtnTeacherTitle.setImageResource(R.drawable.img_up);

        // The endpoint path is appended with no separator, so getUrl() has to supply the trailing
        // slash.
        String ip = getUrl();
        String urlFunction = "hr/titlelist";
        String Url = ip + urlFunction;

        JSONObject jsonFilePack = new JSONObject();

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("command", "hr/titlelist");
            jsonObject.put("sessionid", "fdadada");
            jsonObject.put("loginid", "312");

            // The command object is wrapped under key "1"; the reply is expected in the same
            // envelope and is read back from key "1".
            jsonFilePack.put("1", jsonObject);

        } catch (JSONException e) {
            e.printStackTrace();
            showToast("初始化Json出错！" + e);
            return;
        }

        // From here on, every path that does not open the popup restores the title button's
        // clickability and icon, since it was disabled above; leaving one out would lock the title
        // picker for the rest of the screen's life.
        OkHttpUtils
                .postString()
                .url(Url)
                .addHeader("Connection","close")
                .content(jsonFilePack.toString())
                .mediaType(MediaType.parse("application/json; charset=utf-8"))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        mBtnTeacherTitle.setClickable(true);
                        mBtnTeacherTitle.setImageResource(R.drawable.img_class);
                        showToast("网络连接失败, 请保证您的WiFi连接正常!");
                    }

                    @Override
                    public void onResponse(String s, int id) {
                        System.out.print(s);

                        TeacherTitleResponse<TeacherTitleResponse.TitleBean> Response;
                        //解析Json数据，获取返回代码
                        try {
                            // TypeToken keeps the full generic type, so Gson builds
                            // TeacherTitleResponse objects holding TitleBean entries rather than
                            // plain maps.
                            Type userType = new TypeToken<HashMap<String, TeacherTitleResponse<TeacherTitleResponse.TitleBean>>>() {}.getType();

                            HashMap<String, TeacherTitleResponse<TeacherTitleResponse.TitleBean>> hashMap = mGson.fromJson(s, userType);

                            // An empty body makes fromJson return null, so this get throws inside
                            // the try and the catch reports a parse error; a reply without key "1"
                            // instead yields null, which is handled below.
                            Response = hashMap.get("1");

                        } catch (Exception e) {
                            showToast("Json解析出错!");
                            mBtnTeacherTitle.setClickable(true);
                            mBtnTeacherTitle.setImageResource(R.drawable.img_class);
                            return;
                        }

                        if (Response == null){
                            mBtnTeacherTitle.setClickable(true);
                            mBtnTeacherTitle.setImageResource(R.drawable.img_class);
                            showToast(getResources().getString(R.string.data_format_error));
                            return;
                        }

                        String command = Response.getCommand();
                        // The reply must echo the same command; any other command restores the
                        // button without a message.
                        if ("hr/titlelist".equals(command)){
                            String errCode = Response.getErrcode();
                            // Error code "0" means success; any other code shows the server's
                            // errdesc text.
                            if (errCode.equals("0")){
                                ArrayList<TeacherTitleResponse.TitleBean> titleList = Response.getLevellist();

                                // On success the button stays disabled, and the popup's dismiss
                                // listener is what re-enables it.
                                if (titleList != null && !titleList.isEmpty()){
                                    selectTeacherTile(titleList);
                                } else {
                                    mBtnTeacherTitle.setClickable(true);
                                    mBtnTeacherTitle.setImageResource(R.drawable.img_class);
                                }
                            }else {
                                String errDec = Response.getErrdesc();
                                showToast("获取配置信息出错！" + errDec);
                                mBtnTeacherTitle.setClickable(true);
                                mBtnTeacherTitle.setImageResource(R.drawable.img_class);
                            }
                        } else {
                            mBtnTeacherTitle.setClickable(true);
                            mBtnTeacherTitle.setImageResource(R.drawable.img_class);
                        }
                    }
                });

    }

    /**
     * PopupWindow选择职称
     */
    private void selectTeacherTile(final ArrayList<TeacherTitleResponse.TitleBean> titleList) {
        // Posted to mHandler so the popup is built and shown on the main thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                View contentview = LayoutInflater.from(RegisterTeacherActivity.this).inflate(R.layout.dialogo_select_sex, null);

                WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
                // The popup is 60 percent of the display height; for example, a 1920-pixel tall
                // display gives (int)(1920 * 0.6) = 1152 pixels.
                int height = wm.getDefaultDisplay().getHeight();

                // 创建一个PopuWidow对象
                mPWindow = new PopupWindow(contentview, ViewGroup.LayoutParams.MATCH_PARENT, (int)(height * 0.6), true);
                mPWindow.setBackgroundDrawable(new BitmapDrawable());//响应返回键必须的语句。
                //设置当pupWindow弹出时,键盘不遮挡输入框
                mPWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                // 设置 进出动画
                mPWindow.setAnimationStyle(R.style.CustomDialogAnimationStyle);
                // 有基本配置信息时，点到外部区域可关闭弹出框
                mPWindow.setOutsideTouchable(getBasicConfInfo() != null);

                mPWindow.setFocusable(true);
                //设置从底部弹出
                mPWindow.showAtLocation(contentview, Gravity.BOTTOM, 0, 0);

                final TextView tv_title = (TextView) contentview.findViewById(R.id.tv_user_title);
                final TextView tv_confirm = (TextView) contentview.findViewById(R.id.tv_confirm);
                final ListView lv_sex = (ListView) contentview.findViewById(R.id.lv_user_register);

                tv_title.setText("选择职位");

                //配置列表
                final List<String> data = new ArrayList<>();
                if (data.size() > 0){
                    data.clear();
                }

                // Rows follow titleList order, so a tapped position indexes both data and
                // titleList.
                for (int i = 0; i < titleList.size(); i++){
                    data.add(titleList.get(i).getTitle_name());
                }

                //PopupWindow消失监听方法
                mPWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        // Every way of closing the popup ends here: back key, outside touch and
                        // confirm. This is where the dim, the title button and the pending pick
                        // are reset.
                        backgroundAlpha(1.0f);
                        mPWindow = null;
                        index = -1;
                        //设置按钮为可点击状态
                        mBtnTeacherTitle.setClickable(true);
                        //更改点击后背景图片
                        mBtnTeacherTitle.setImageResource(R.drawable.img_class);
                    }
                });

                //设置背景半透明
                backgroundAlpha(0.8f);

                //配置列表适配器
                final RegisterUserAdapter adapter = new RegisterUserAdapter(RegisterTeacherActivity.this, data);
                lv_sex.setAdapter(adapter);

                if (mRegisterTeacherTitle.getText().toString().trim() != null){
                    //获取上次所选配置的索引
                    int index = getConfigureIndex(mRegisterTeacherTitle.getText().toString().trim(), data);
                    // The local index declared just above shadows the field, so marking the
                    // earlier choice as selected does not count as a pick; the field stays -1
                    // until a row is tapped. The value is -1 when the title field is empty or
                    // holds a name that is not in the list.
                    adapter.setSelectedPosition(index);
                    lv_sex.setSelection(index);
                }

                lv_sex.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // A tap only records and highlights the row; the title field changes on
                        // confirm.
                        adapter.setSelectedPosition(position);
                        index = position;
                        adapter.notifyDataSetChanged();
                    }
                });

                tv_confirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // -1 means no row was tapped since the popup opened, so the title text
                        // stays unchanged.
                        if (index != -1){
                            mRegisterTeacherTitle.setText(data.get(index));
                            index = -1;
                            // dismiss() runs the dismiss listener, which restores the window
                            // alpha, clears index and mPWindow, and re-enables the title button.
                            mPWindow.dismiss();
                            mPWindow = null;

                            mBtnTeacherTitle.setImageResource(R.drawable.img_class);
                        } else {
                            mPWindow.dismiss();
                            mPWindow = null;

                            mBtnTeacherTitle.setImageResource(R.drawable.img_class);
                        }

                    }
                });

            }
        });
    }

    /**
     * 点击选择Logo
     * @param view
     */
    @Event(R.id.img_teacher_logo)
    private void selectTeacherLogo(View view){
        // Drops the previous avatar reference; the logo view keeps showing the old image until a
        // new upload succeeds.
        if (bitmap != null){
            bitmap = null;
        }

        // Opens the picker for one item, with a camera option, a square 1:1 crop and compression;
        // the result comes back to onActivityResult under PictureConfig.CHOOSE_REQUEST.
        PictureSelector.create(RegisterTeacherActivity.this)
                .openGallery(PictureMimeType.ofAll())
                .maxSelectNum(1) // 最大图片选择数量 int
                .minSelectNum(1) // 最小选择数量 int
                .imageSpanCount(4)// 每行显示个数 int
                .selectionMode(PictureConfig.SINGLE)// 单选
                .previewImage(true)// 是否可预览图片 true or false
                .enablePreviewAudio(false) // 是否可播放音频 true or false
                .isCamera(true)// 是否显示拍照按钮 true or false
                .imageFormat(".png")// 拍照保存图片格式后缀
                .isZoomAnim(true) // 图片列表点击 缩放效果
                .sizeMultiplier(1f)
                //自定义拍照保存路径
                .setOutputCameraPath("/CustomPath")
                .enableCrop(true)//是否裁剪 true or false
                .compress(true)// 是否压缩 true or false
                .withAspectRatio(1, 1)
                .hideBottomControls(true)// 是否显示uCrop工具栏 true or false
                .isGif(false)// 是否显示gif图片 true or false
                .freeStyleCropEnabled(false)// 裁剪框是否可拖拽 true or false
                .circleDimmedLayer(false)// 是否圆形裁剪 true or false
                .showCropFrame(true)// 是否显示裁剪矩形边框 圆形裁剪时建议设为false   true or false
                .showCropGrid(false)// 是否显示裁剪矩形网格 圆形裁剪时建议设为false    true or false
                .openClickSound(false)// 是否开启点击声音 true or false
                // 传入已选图片：空的占位列表
                .selectionMedia(new List<LocalMedia>() {
                    // The preselected list passed to the picker reports size 0, is empty and gives
                    // empty iterators, so the picker opens with nothing selected; its mutators
                    // ignore their input.
                    @Override
                    public int size() {
                        return 0;
                    }

                    @Override
                    public boolean isEmpty() {
                        return true;
                    }

                    @Override
                    public boolean contains(Object o) {
                        return false;
                    }

                    @Override
                    @NonNull
                    public Iterator<LocalMedia> iterator() {
                        return Collections.emptyIterator();
                    }

                    @Override
                    @NonNull
                    public Object[] toArray() {
                        return new Object[0];
                    }

                    @Override
                    @NonNull
                    public <T> T[] toArray(T[] a) {
                        return null;
                    }

                    @Override
                    public boolean add(LocalMedia localMedia) {
                        return false;
                    }

                    @Override
                    public boolean remove(Object o) {
                        return false;
                    }

                    @Override
                    public boolean containsAll(Collection<?> c) {
                        return false;
                    }

                    @Override
                    public boolean addAll(Collection<? extends LocalMedia> c) {
                        return false;
                    }

                    @Override
                    public boolean addAll(int index, Collection<? extends LocalMedia> c) {
                        return false;
                    }

                    @Override
                    public boolean removeAll(Collection<?> c) {
                        return false;
                    }

                    @Override
                    public boolean retainAll(Collection<?> c) {
                        return false;
                    }

                    @Override
                    public void clear() {

                    }

                    @Override
                    public LocalMedia get(int index) {
                        return null;
                    }

                    @Override
                    public LocalMedia set(int index, LocalMedia element) {
                        return null;
                    }

                    @Override
                    public void add(int index, LocalMedia element) {

                    }

                    @Override
                    public LocalMedia remove(int index) {
                        return null;
                    }

                    @Override
                    public int indexOf(Object o) {
                        return 0;
                    }

                    @Override
                    public int lastIndexOf(Object o) {
                        return 0;
                    }

                    @Override
                    public ListIterator<LocalMedia> listIterator() {
                        return Collections.emptyListIterator();
                    }

                    @Override
                    @NonNull
                    public ListIterator<LocalMedia> listIterator(int index) {
                        return Collections.emptyListIterator();
                    }

                    @Override
                    @NonNull
                    public List<LocalMedia> subList(int fromIndex, int toIndex) {
                        return null;
                    }
                })
                .cropCompressQuality(100)// 裁剪压缩质量 int
                .previewEggs(false)//预览图片时 是否增强左右滑动图片体验(图片滑动一半即可看到上一张是否选中) true or false
                .synOrAsy(true)//同步true或异步false 压缩
                .rotateEnabled(true) // 裁剪是否可旋转图片 true or false
                .scaleEnabled(true)// 裁剪是否可放大缩小图片 true or false
                .forResult(PictureConfig.CHOOSE_REQUEST);//结果回调onActivityResult code


    }

    /**
     * Delegates to the two-argument upLoadFile inherited from BaseActivity and only handles the
     * outcome. The progress dialog is closed whatever comes back. A null url leaves mPhotoUrl and
     * the logo as they were, so a later submit sends the previous url, or no photourl at all if no
     * upload ever succeeded.
     */
    private void upLoadFile(final String picUrl){
        // 与其他上传一样，上传到单位配置的 param8 地址；成功后显示所选头像，地址留给注册请求
        upLoadFile(picUrl, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String url) {
                dismissProgressDialog();
                if (url != null) {
                    mPhotoUrl = url;
                    // The preview is decoded from the local cropped file, not fetched from the
                    // returned url.
                    bitmap = BitmapFactory.decodeFile(picUrl);
                    mBtnTeacherLogo.setImageBitmap(bitmap);
                }
            }
        });
    }

    /**
     * 点击注册，校验注册信息
     * @param view 注册按钮
     */
    @Event(R.id.btn_register_teacher)
    private void register_teacher(View view) {
        // The checks run in a posted runnable on the main thread. The button is disabled first to
        // stop a second submit, and each failed check re-enables it before returning.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                //设置注册按钮为不可点击状态
                mBtnRegsiterTeacher.setClickable(false);

                //注册信息
                String ID_NAME = mRegisterTeacherName.getText().toString().trim();
                String ID_NUMBER = mRegisterTeacherNo.getText().toString().trim();
                String PHONE_NUMBER = mRegisterTeacherNumber.getText().toString().trim();
                String CODE = mRegisterTeacherPwd.getText().toString().trim();
                String SEX = mRegisterTeacherSex.getText().toString().trim();
                String DEPARTMENT = mRegisterTeacherDepartment.getText().toString().trim();
                String TITLE = mRegisterTeacherTitle.getText().toString().trim();
                String MAIL = mRegisterTeacherMail.getText().toString().trim();

                // Only name, number, phone, password and sex are required; department, title and
                // mail are sent as empty strings when left blank.
                if (StringUtils.nullOrEmpty(ID_NAME)){
                    showToast("请输入您的姓名！");
                    mBtnRegsiterTeacher.setClickable(true);
                    return;
                }
                if (StringUtils.nullOrEmpty(ID_NUMBER)){
                    showToast("请输入您的工号！");
                    mBtnRegsiterTeacher.setClickable(true);
                    return;
                }
                if (StringUtils.nullOrEmpty(PHONE_NUMBER)){
                    showToast("请输入您的手机号！");
                    mBtnRegsiterTeacher.setClickable(true);
                    return;
                }
                if (StringUtils.nullOrEmpty(CODE)){
                    showToast("请输入您的密码！");
                    mBtnRegsiterTeacher.setClickable(true);
                    return;
                }

                if (StringUtils.nullOrEmpty(SEX)){
                    showToast("请选择您的性别！");
                    mBtnRegsiterTeacher.setClickable(true);
                    return;
                }

                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("usertype", "teacher");
                    jsonObject.put("name", ID_NAME);
                    jsonObject.put("number", ID_NUMBER);
                    jsonObject.put("mobile", PHONE_NUMBER);
                    jsonObject.put("password", CODE);
                    jsonObject.put("sex", SEX);
                    jsonObject.put("department", DEPARTMENT);
                    jsonObject.put("title", TITLE);
                    jsonObject.put("mail", MAIL);
                    // With no successful upload mPhotoUrl is null, and org.json's put with a null
                    // value removes the key, so the request then has no photourl entry.
                    jsonObject.put("photourl", mPhotoUrl);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // On this path the button is still disabled; it is handed to registerAccount
                // together with the request.
                registerAccount(jsonObject, mBtnRegsiterTeacher);
            }
        });
    }

    @Override
    protected void exceptionExitSave() {

    }

    /**
     * 条形弹出框发现上次配置的所选项
     * @param key 字符串关键字
     * @param list 字符串列表
     * @return 索引
     */
    private int getConfigureIndex(String key, List<String> list){
        // Returns the last position whose text equals key, or -1 when none does; for example, key
        // a in [a, b, a] gives 2, because the loop does not stop at the first match.
        int index = -1;
        for (int i =0; i < list.size(); i++){
            if (key.equals(list.get(i))){
                index = i;
            }
        }

        return index;
    }

    /**
     * 设置背景透明度
     * @param bgAlpha 背景深度
     */
    public void backgroundAlpha(float bgAlpha) {
        // Changes the alpha of this activity's own window: 0.8 while the title popup is open and
        // 1.0 from its dismiss listener. FLAG_DIM_BEHIND is added on each call and is not cleared
        // here.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = bgAlpha;
        getWindow().setAttributes(lp);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    /**
     * 判断是否有SD卡
     * @return boolean
     */
    public static boolean hasSdcard() {
        // True only for MEDIA_MOUNTED; a read-only mount or a missing card gives false.
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // This only drops the reference; the bitmap is not recycled here.
        if (bitmap != null){
            bitmap = null;
        }

    }

    private void showProgressDialog(String str) {
        // One dialog is reused while it exists. It cannot be cancelled by the back key or an
        // outside touch, so it stays until dismissProgressDialog runs.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
        }
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setCancelable(false);
        mProgressDialog.showMessage(str);
    }

    private void dismissProgressDialog() {
        if (mProgressDialog != null) {
            if (mProgressDialog.isShowing()){
                mProgressDialog.dismiss();
            }
            // Cleared after dismissing so the next showProgressDialog builds a fresh dialog.
            mProgressDialog = null;
        }
    }
}
