/*
 * Checks a server for a newer app version, asks the user to confirm, downloads the APK to external
 * storage and opens the system installer for it. checkVersion chooses one of two asynchronous POST
 * requests: with no config file name it parses a JSON map keyed "1", otherwise it splits a
 * '&'-separated text reply. Either path stores the result in mInfo and sends UPDATE_MSG_TAG to
 * mMsgHandler, which compares version names and may show the dialog. Confirming clears old .apk
 * files, downloads through OkHttpUtils with a progress dialog, then update() builds an install
 * intent suited to the SDK level. The optional VersionCheckCallBack hears about new or missing
 * versions and cancellation.
 */
package Update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import com.example.update.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import http.OkHttpUtils;
import http.callback.FileCallBack;
import http.callback.StringCallback;

import java.io.File;
import java.lang.reflect.Type;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.MediaType;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateUtil {

    /**
     * The fully qualified class name, used as the log tag in isNeedUpdate.
     */
    private static final String TAG = UpdateUtil.class.getName();

    /**
     * Holds one version reply. from() fills and returns a single shared static instance, so later
     * calls overwrite the object earlier callers got; the text path builds a fresh instance
     * instead.
     */
    private static class UpdateInfo {

        private static UpdateInfo mInstance;

        private String version; //版本号

        private String description; //版本描述

        private String url; //版本下载地址

        private long createtime;

        public String getVersion() {
            return version;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public long getCreatetime() {
            return createtime;
        }

        public void setCreatetime(long createtime) {
            this.createtime = createtime;
        }

        /**
         * A null argument returns null, which leaves mInfo null in the JSON path, so neither the
         * update message nor any callback follows.
         */
        public static UpdateInfo from (VersionInfoResponse.VersionInfo info) {
            if (null == info) return null;

            if (null == mInstance) {
                mInstance = new UpdateInfo();
            }

            mInstance.setUrl(info.getDownloadurl());
            mInstance.setDescription(info.getDescribe());
            mInstance.setVersion(info.getVersion());
            mInstance.setCreatetime(info.getCreatetime());

            return mInstance;
        }
    }

    /**
     * 更新消息标签.
     */
    private final int UPDATE_MSG_TAG = 0;

    /**
     * 版本是否已更新回调类，用于在界面上显示后续信息.
     */
    private VersionCheckCallBack mVersionCheckCallBack = null;

    /**
     * The URL of the version checking.
     */
    private String mUpdateURL = null;

    /**
     * The configure file name of the version checking, if the value is null,
     * the UpdateInfo will be get from database.
     */
    private String mConfigFileName = null;

    /**
     * Used for dialogs, string resources, the package manager and starting the installer.
     */
    private Context mContext = null;

    /**
     * Written by whichever fetch path ran last and read by the handler, the dialog and update();
     * it must be non-null before UPDATE_MSG_TAG is sent.
     */
    private UpdateInfo mInfo = null;

    /**
     * Created anew for each download, updated from the download callbacks and cancelled in
     * downCompleted.
     */
    private ProgressDialog mProgressDialog = null;

    /**
     * The no-argument Handler binds to the Looper of the thread that builds this object, so
     * construction must happen on a thread with a Looper, normally the UI thread; downCompleted
     * posts to it.
     */
    private Handler mHandler = new Handler();

    private Activity mActivity = null;

    /**
     * The cast means the context must be an Activity, otherwise this throws ClassCastException;
     * mActivity is needed for startActivityForResult.
     */
    public UpdateUtil(Context context) {
        mContext = context;
        mActivity = (Activity) context;
    }

    private Gson mGson = new Gson();

    /**
     * Posts {"1":{"command":"futuredoctor/getlatestversion","systemtype":0}} to mUpdateURL with
     * the command appended directly, so the base URL must already carry any trailing slash.
     */
    private void getUpDateInfoFromDatabase() throws Exception {
        String url = mUpdateURL;

        JSONObject jsonFileObjectPack = new JSONObject();
        try {
            JSONObject jsonFileObject = new JSONObject();
            jsonFileObject.put("command", "futuredoctor/getlatestversion");
            jsonFileObject.put("systemtype", 0);
            jsonFileObjectPack.put("1", jsonFileObject);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        OkHttpUtils.postString()
                .url(url + "futuredoctor/getlatestversion")
                .addHeader("Connection", "close")
                .content(jsonFileObjectPack.toString())
                .mediaType(MediaType.parse("application/json; charset=utf-8"))
                .build()
                .execute(new StringCallback() {
                    // A network failure is reported to the caller as no new version.
                    @Override
                    public void onError(Call call, Exception e, int i) {
                        if (null != mVersionCheckCallBack) {
                            mVersionCheckCallBack.withoutNewVersion();
                        }
                    }

                    @Override
                    public void onResponse(String s, int i) {
                        VersionInfoResponse Response = null;

                        try {
                            // The TypeToken keeps the generic value type so Gson builds
                            // VersionInfoResponse objects; the reply is read under key "1",
                            // mirroring the request.
                            Type hashMapType = new TypeToken<HashMap<String, VersionInfoResponse>>() {}.getType();
                            Response = ((HashMap<String, VersionInfoResponse>) mGson.fromJson(s, hashMapType)).get("1");
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(mContext, "Json 解析出错!", Toast.LENGTH_LONG).show();
                            if (null != mVersionCheckCallBack) {
                                mVersionCheckCallBack.withoutNewVersion();
                            }
                            return;
                        }

                        // Accepted only when the reply echoes the same command and errcode is "0";
                        // anything else counts as no new version.
                        if (Response != null && "futuredoctor/getlatestversion".equals(Response.getCommand())
                                && Response.getErrcode().equals("0")) {
                            mInfo = UpdateInfo.from(Response.getVersioninfo());
                        } else {
                            if (null != mVersionCheckCallBack) {
                                mVersionCheckCallBack.withoutNewVersion();
                            }
                            return;
                        }

                        if (mInfo != null) {
                            // Sending a message makes the version check and dialog run on
                            // mMsgHandler's thread rather than in the network callback.
                            mMsgHandler.sendEmptyMessage(UPDATE_MSG_TAG);
                        }
                    }
                });
    }

    /**
     * Posts {"1":{"command":"getversionconfigfile","filename":mConfigFileName}} and expects a
     * plain-text reply.
     */
    private void getUpdateInfoFromTxt() {
        String url = mUpdateURL;

        JSONObject jsonFileObjectPack = new JSONObject();
        try {
            JSONObject jsonFileObject = new JSONObject();
            jsonFileObject.put("command", "getversionconfigfile");
            jsonFileObject.put("filename", mConfigFileName);
            jsonFileObjectPack.put("1", jsonFileObject);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        OkHttpUtils.postString()
                .url(url + "getversionconfigfile")
                .addHeader("Connection", "close")
                .content(jsonFileObjectPack.toString())
                .mediaType(MediaType.parse("application/json; charset=utf-8"))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int i) {
                        if (null != mVersionCheckCallBack) {
                            mVersionCheckCallBack.withoutNewVersion();
                        }
                    }

                    @Override
                    public void onResponse(String s, int i) {
                        // The trimmed reply splits on '&'. Part 0 is ignored, then come version,
                        // description and URL; for "x&2.1&Fixes&host/app.apk" the version is
                        // "2.1". createtime stays 0 here, so the handler's time check passes.
                        String strInfo = s.trim();
                        UpdateInfo updateInfo = new UpdateInfo();
                        String[] Arr = strInfo.split("&");

                        // A reply with fewer than four parts counts as no new version.
                        if (null != Arr && Arr.length >= 4) {
                            updateInfo.setVersion(Arr[1].trim());
                            updateInfo.setDescription(Arr[2].trim());
                            updateInfo.setUrl(Arr[3].trim());
                            mInfo = updateInfo;
                        } else {
                            if (null != mVersionCheckCallBack) {
                                mVersionCheckCallBack.withoutNewVersion();
                            }
                            return;
                        }

                        if (mInfo != null) {
                            mMsgHandler.sendEmptyMessage(UPDATE_MSG_TAG);
                        }
                    }
                });
    }

    /**
     * Stores the base URL and file name, then starts one request; a null or empty file name
     * selects the JSON path. It returns before any result arrives.
     */
    public void checkVersion(String URL, String ConfigFileName) {
        mUpdateURL = URL;
        mConfigFileName = ConfigFileName;

        if (null == ConfigFileName || ConfigFileName.length() == 0) {
            try {
                getUpDateInfoFromDatabase();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                getUpdateInfoFromTxt();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 此处是接收新版本信息的地方<br>
     */
    private Handler mMsgHandler = new Handler() {
        // isNeedUpdate runs first and fires its callback either way. The dialog appears only when
        // the versions differ and the current time in milliseconds has reached createtime.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                // 更新消息
                case UPDATE_MSG_TAG:
                    // 判断是否需要更新
                    if (isNeedUpdate() && System.currentTimeMillis() >= mInfo.getCreatetime()) {
                        showUpdateDialog();
                    }
                    break;

            }
        }
    };

    /**
     * The title is the UpdateTitle string followed by the new version. Because the dialog is not
     * cancelable, the user must choose a button.
     */
    private void showUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setTitle(mContext.getResources().getString(R.string.UpdateTitle) + mInfo.getVersion());
        builder.setMessage(mInfo.getDescription());
        builder.setCancelable(false);

        builder.setPositiveButton(mContext.getResources().getString(R.string.Confirm),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 判断sdcard是否存在
                        String status = Environment.getExternalStorageState();

                        // 如果有sdcard
                        if (status.equals(Environment.MEDIA_MOUNTED)) {
                            // 创建下载文件夹
                            File appDir = new File(getFilePath());

                            // 如果文件夹结果为空，说明没有读取外部存储的权限
                            File[] file = appDir.listFiles();
                            // When the folder listing fails, the download does not start.
                            if (file == null) {
                                Toast.makeText(mContext, "请允许访问外部存储！", Toast.LENGTH_LONG).show();
                                return;
                            }

                            // 先删除以前下载的apk
                            for (File delFile : file) {
                                // Matches any path that contains ".apk", not only files ending in
                                // it, so a name like "a.apk.tmp" is deleted too.
                                if (delFile.getAbsolutePath().contains(".apk")) {
                                    delFile.delete();
                                }
                            }

                            // 下载最新的apk
                            downLoadFile(mInfo.getUrl());
                        } else {
                            Toast.makeText(mContext, mContext.getResources().getString(R.string.InsertSDCard),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });

        builder.setNegativeButton(mContext.getResources().getString(R.string.Cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining only notifies the callback; nothing is downloaded.
                        if (null != mVersionCheckCallBack) {
                            mVersionCheckCallBack.cancelUpdate();
                        }
                    }
                });

        builder.create().show();
    }

    /**
     * 判断是否需要更新.
     */
    private boolean isNeedUpdate() {
        // 获得最新的版本号
        String strNewVersion = mInfo.getVersion();

        // The log line shows the server's version name before the comparison.
        Log.i(TAG, "The New Version:\n" + strNewVersion);

        // 获得当前程序版本号
        if (strNewVersion.equals(getCurrentVersion())) {
            // The names are compared for equality, not order, so any differing name counts as new,
            // including an older one such as server "1.0" against installed "1.1".
            if (null != mVersionCheckCallBack) {
                mVersionCheckCallBack.withoutNewVersion();
            }
            return false;
        } else {
            if (null != mVersionCheckCallBack) {
                mVersionCheckCallBack.withNewVersion();
            }
            return true;
        }
    }

    /**
     * 获得当前程序版本号
     */
    private String getCurrentVersion() {
        // Returns the installed package's versionName, or "Unknown Version" if the package lookup
        // fails; returning from finally delivers whichever value was set.
        String CurrentVersion = null;
        try {
            // PackageManager管理器。用户可以用它来获取已安装APK包的信息
            PackageManager packageManager = mContext.getPackageManager();

            // 从包管理器中获取当前程序的包信息
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    mContext.getPackageName(), 0);

            // 获得版本号
            CurrentVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            CurrentVersion = "Unknown Version";
        } finally {
            return CurrentVersion;
        }
    }

    /**
     * 下载最新APK文件
     */
    private void downLoadFile(String strURL) {
        // The progress dialog appears before the file name is parsed and is dismissed again if the
        // URL yields no name.
        mProgressDialog = new ProgressDialog(mContext);

        // 设置下载进度条样式
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setTitle(mContext.getResources().getString(R.string.DownLoadTitle));
        mProgressDialog.setMessage(mContext.getResources().getString(R.string.PleaseWait));
        mProgressDialog.setProgress(0);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();

        // The file is saved under the folder from getFilePath, named after the last URL segment,
        // which is the same name update() looks for.
        String filePath = getFilePath();
        String fileName;
        try {
            fileName = getAPKName(strURL);
        } catch (Exception e) {
            e.printStackTrace();
            mProgressDialog.dismiss();
            return;
        }

        OkHttpUtils
                .get()
                .url(strURL)
                .addHeader("Connection", "close")
                .build()
                .execute(new FileCallBack(filePath, fileName) {
                    @Override
                    public void inProgress(float progress, long total, int id) {
                        super.inProgress(progress, total, id);

                        // total is the byte count and progress a fraction from 0 to 1, so total
                        // 2,000,000 at 0.25 shows 500,000 of 2,000,000.
                        if (null != mProgressDialog && mProgressDialog.isShowing()) {
                            mProgressDialog.setMax((int) total);
                            mProgressDialog.setProgress((int) (total * progress));
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // A failed download only logs and closes the dialog; no callback is
                        // notified.
                        Log.i("Network time out:", "Get APK file fail!");
                        mProgressDialog.dismiss();
                    }

                    @Override
                    public void onResponse(File response, int id) {
                        // The bar is set to full using the saved file's length before the install
                        // step begins.
                        mProgressDialog.setMax((int) response.length());
                        mProgressDialog.setProgress((int) response.length());
                        Log.i("Progress", "" + id);
                        downCompleted();
                    }
                });
    }

    /**
     * 建立保存的目标文件夹
     */
    private String getFilePath() {
        // Builds the "APKFile" folder under the external storage root, creating it if it is
        // missing, and returns the path with a trailing separator so callers can append a file
        // name.
        File SDFile = Environment.getExternalStorageDirectory();
        // 创建下载文件夹
        String path = SDFile.getAbsolutePath() + File.separator + "APKFile";
        File tarFolder = new File(path);

        if (tarFolder != null && !tarFolder.exists()) {
            tarFolder.mkdirs();
        }

        return (tarFolder.getPath() + File.separator);
    }

    /**
     * 从URL地址解析出下载的APK的文件名
     */
    private String getAPKName(String URL) throws Exception {
        // 获取网址分割目录
        String[] Arr = URL.split("/");

        // Takes the trimmed text after the last '/'. For "host/files/app-v2.apk" that is
        // "app-v2.apk". Java's split drops trailing empty strings, so "a/b/" yields "b"; an empty
        // URL gives an empty name and throws.
        String apkName = "";
        if (null != Arr) {
            apkName = Arr[Arr.length - 1].trim();
        }

        // 文件名为空时说明没有APK
        if (apkName.equals("")) {
            throw new Exception("There is no APK!");
        }

        return apkName;
    }

    /**
     * 下载完毕后，向UI发送信号.
     */
    public void downCompleted() {
        // Posting to mHandler makes the dialog cancel and the install intent run on the handler's
        // thread, because the download callback may arrive elsewhere.
        mHandler.post(new Runnable() {
            public void run() {
                mProgressDialog.cancel();
                update();
            }
        });
    }

    /**
     * Builds an ACTION_VIEW intent for the downloaded APK. The URI form depends on the SDK level:
     * a plain file URI up to 6.0, and a FileProvider URI from 7.0 on.
     */
    private void update() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(intent.FLAG_GRANT_READ_URI_PERMISSION);
        // setFlags replaces every earlier flag, so only NEW_TASK is set here; the FileProvider
        // branches add the read grant back with addFlags.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            // The name is derived again from mInfo's URL, which gives the same file name that
            // downLoadFile saved.
            String APKName = getAPKName(mInfo.getUrl());
            // 执行动作，兼容7.0
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {//6.0及以下
                String MIMEName = MIMEType.getMIMEType(new File(getFilePath() + APKName));
                intent.setDataAndType(Uri.fromFile(new File(getFilePath(), APKName)), MIMEName);
                mContext.startActivity(intent);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//8.0及以上
                // 先判断是否有安装未知来源应用的权限
                boolean hasInstallPermission = mContext.getPackageManager().canRequestPackageInstalls();
                // Without permission to install unknown apps, this opens the settings screen and
                // does not start the install; the Activity receives the result under
                // INSTALL_APK_REQUEST.
                if (!hasInstallPermission) {
                    startInstallPermissionSettingActivity();
                } else {
                    // 有权限，开始安装应用程序
                    Uri uriForFile = FileProvider.getUriForFile(mContext, mContext.getApplicationContext().getPackageName() + ".provider", new File(getFilePath(), APKName));
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setDataAndType(uriForFile, mContext.getContentResolver().getType(uriForFile));
                    mContext.startActivity(intent);
                }
            } else {//7.0到7.1
                // Android 7.0 and 7.1 use the FileProvider URI without the unknown-sources check.
                Uri uriForFile = FileProvider.getUriForFile(mContext, mContext.getApplicationContext().getPackageName() + ".provider", new File(getFilePath(), APKName));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(uriForFile, mContext.getContentResolver().getType(uriForFile));
                mContext.startActivity(intent);
            }
        } catch (Exception e) {
            // Failures here, including an invalid file name, are only printed, and no callback is
            // notified.
            e.printStackTrace();
        }
    }

    /**
     * 设置版本是否已更新回调类，用于在界面上显示后续信息
     */
    public UpdateUtil setVersionCheckCallBack(VersionCheckCallBack versionCheckCallBack) {
        // Returns this so the call can be chained with checkVersion.
        mVersionCheckCallBack = versionCheckCallBack;
        return this;
    }

    /**
     * 版本是否已更新回调类，用于在界面上显示后续信息
     */
    public interface VersionCheckCallBack {

        /**
         * 有新版本
         */
        public void withNewVersion();

        /**
         * 无新版本
         */
        public void withoutNewVersion();

        /**
         * 取消更新
         */
        public void cancelUpdate();

    }

    /**
     * The request code passed with the unknown-sources settings screen, so the Activity can
     * recognise its result in onActivityResult.
     */
    public static final int INSTALL_APK_REQUEST = 1101;

    /**
     * 开启设置安装未知来源应用权限界面
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void startInstallPermissionSettingActivity() {
        // The "package:" URI makes the settings screen open this app's own entry.
        Uri packageURI = Uri.parse("package:" + mContext.getPackageName());
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
        mActivity.startActivityForResult(intent, INSTALL_APK_REQUEST);
    }

}
