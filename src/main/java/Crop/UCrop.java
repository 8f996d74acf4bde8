package Crop;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * 裁剪入口：把源图片和输出位置交给裁剪页面，以 REQUEST_CROP 请求结果。
 * 裁剪页面成功时返回 RESULT_OK，结果 Intent 的 data 和 EXTRA_OUTPUT_URI 为输出位置；失败时返回 RESULT_CANCELED。
 */
public class UCrop {
    public static final int REQUEST_CROP = 69;
    public static final String EXTRA_INPUT_URI = "Crop.InputUri";
    public static final String EXTRA_OUTPUT_URI = "Crop.OutputUri";

    private final Uri mSourceUri;
    private final Uri mDestinationUri;
    private Class<? extends Activity> mTargetActivity = UCropActivity.class;

    private UCrop(Uri source, Uri destination) {
        mSourceUri = source;
        mDestinationUri = destination;
    }

    /**
     * @param source      要裁剪的图片
     * @param destination 裁剪结果写到这里（以 .png 结尾时存 PNG，否则存 JPEG）
     */
    public static UCrop of(Uri source, Uri destination) {
        return new UCrop(source, destination);
    }

    /** 指定做裁剪的页面，默认 UCropActivity */
    public UCrop withTargetActivity(Class<? extends Activity> activity) {
        mTargetActivity = activity;
        return this;
    }

    /** 打开裁剪页面，结果回到 activity 的 onActivityResult（requestCode 为 REQUEST_CROP） */
    public void start(Activity activity) {
        Intent intent = new Intent(activity, mTargetActivity);
        intent.putExtra(EXTRA_INPUT_URI, mSourceUri);
        intent.putExtra(EXTRA_OUTPUT_URI, mDestinationUri);
        activity.startActivityForResult(intent, REQUEST_CROP);
    }
}
