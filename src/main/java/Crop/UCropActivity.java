/*
 * Decodes the image at the input URI at reduced size, cuts the centred square from it, turns that
 * square by the EXIF orientation and writes it to the output URI, all inside onCreate with no
 * layout. The bounds pass, the sampled decode and the EXIF read each open their own stream on the
 * source. Both bitmaps are recycled in every outcome, and the activity finishes at once with its
 * result set.
 */
package Crop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 裁剪页面（无界面）：读入 EXTRA_INPUT_URI 的图片，按拍摄方向摆正后取居中的正方形，
 * 写到 EXTRA_OUTPUT_URI（以 .png 结尾存 PNG，否则存 JPEG），返回 RESULT_OK 和输出位置后关闭；
 * 任一步失败返回 RESULT_CANCELED。
 */
public class UCropActivity extends Activity {
    private static final String TAG = UCropActivity.class.getSimpleName();
    /** 解码时长边不超过此像素数，避免大图占满内存 */
    private static final int MAX_DECODE_SIZE = 2048;
    private static final int JPEG_QUALITY = 90;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri source = intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI);
        Uri destination = intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        // A missing extra skips crop entirely and reports RESULT_CANCELED, the same as a failed
        // crop.
        if (source != null && destination != null && crop(source, destination)) {
            Intent result = new Intent();
            result.setData(destination);
            result.putExtra(UCrop.EXTRA_OUTPUT_URI, destination);
            setResult(RESULT_OK, result);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private boolean crop(Uri source, Uri destination) {
        Bitmap bitmap = null;
        Bitmap square = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels
            // are allocated; an unreadable image leaves them at or below zero.
            decode(source, options);
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                return false;
            }
            int sampleSize = 1;
            // Doubles a power-of-two sample size until the long side fits: a 5000x3000 photo gives
            // 5000 > 2048, then 2500 > 2048, then 1250, so sampleSize is 4 and about 1250x750
            // pixels are decoded.
            while (Math.max(options.outWidth, options.outHeight) / sampleSize > MAX_DECODE_SIZE) {
                sampleSize *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            bitmap = decode(source, options);
            if (bitmap == null) {
                return false;
            }

            int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
            // Centres the square on the longer axis: for 1250x750 the side is 750, x is 250 and y
            // is 0.
            int x = (bitmap.getWidth() - side) / 2;
            int y = (bitmap.getHeight() - side) / 2;
            Matrix matrix = new Matrix();
            int rotation = readRotation(source);
            if (rotation != 0) {
                matrix.postRotate(rotation);
            }
            // The square is cut from the unrotated bitmap and rotated afterwards, and a square
            // keeps its side length under 90, 180 or 270 degrees.
            square = Bitmap.createBitmap(bitmap, x, y, side, side, matrix, true);

            String path = destination.getPath();
            // getPath can be null for some URIs, and then the output is JPEG.
            boolean png = path != null && path.toLowerCase().endsWith(".png");
            OutputStream out = getContentResolver().openOutputStream(destination);
            if (out == null) {
                return false;
            }
            try {
                // PNG ignores the quality argument, so 90 only affects JPEG output.
                return square.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG,
                        JPEG_QUALITY, out);
            } finally {
                out.close();
            }
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "crop failed: " + e.getMessage());
            return false;
        } finally {
            // createBitmap can return the source bitmap itself when nothing changes, so the square
            // is recycled only when it is a separate object and the same bitmap is not recycled
            // twice.
            if (square != null && square != bitmap) {
                square.recycle();
            }
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
    }

    private Bitmap decode(Uri uri, BitmapFactory.Options options) throws IOException {
        InputStream in = getContentResolver().openInputStream(uri);
        if (in == null) {
            // A null stream from the resolver gives a null bitmap, which the caller treats like a
            // failed decode.
            return null;
        }
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    /** 照片 EXIF 中记录的旋转角度，读不到时为 0 */
    private int readRotation(Uri uri) {
        // The InputStream constructor of android.media.ExifInterface needs API 24, so older
        // devices get no rotation.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return 0;
        }
        InputStream in = null;
        try {
            in = getContentResolver().openInputStream(uri);
            if (in == null) {
                return 0;
            }
            ExifInterface exif = new ExifInterface(in);
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException | RuntimeException e) {
            // A read failure only means no rotation, so a missing or broken EXIF block never fails
            // the crop.
            return 0;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
