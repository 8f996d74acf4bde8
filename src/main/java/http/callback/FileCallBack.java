/*
 * Streams a download to disk on the thread that runs parseNetworkResponse, copying 8 KB at a time.
 * Each time the whole-number percent changes, a progress update is posted to the main thread. The
 * written file is returned as the result, and any I/O error propagates so RequestCall reports it
 * to onError.
 */
package http.callback;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 把响应体写入 destFileDir/destFileName（目录不存在时创建），
 * 写入过程中在主线程报告 inProgress，完成后 onResponse 得到该文件。
 */
public abstract class FileCallBack extends Callback<File> {
    /**
     * A main-thread Handler of its own, so progress reaches inProgress without going through
     * OkHttpUtils.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private final String destFileDir;
    private final String destFileName;

    public FileCallBack(String destFileDir, String destFileName) {
        this.destFileDir = destFileDir;
        this.destFileName = destFileName;
    }

    @Override
    public File parseNetworkResponse(Response response, final int id) throws Exception {
        ResponseBody body = response.body();
        if (body == null) {
            throw new IOException("Empty response body");
        }

        File dir = new File(destFileDir);
        // A missing directory that cannot be created aborts before any file is opened; the
        // IOException goes to onError.
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("Cannot create folder " + destFileDir);
        }
        File file = new File(dir, destFileName);

        // contentLength is -1 when the server sends no length; progress is then never reported,
        // though the file is still written.
        final long total = body.contentLength();
        InputStream is = body.byteStream();
        FileOutputStream fos = new FileOutputStream(file);
        try {
            byte[] buf = new byte[8192];
            long sum = 0;
            int lastPercent = -1;
            int len;
            while ((len = is.read(buf)) != -1) {
                fos.write(buf, 0, len);
                sum += len;
                if (total > 0) {
                    // Example: total 200000 after three full reads of 8192 bytes, so sum 24576,
                    // progress 0.12288 and percent 12.
                    final float progress = sum * 1.0f / total;
                    int percent = (int) (progress * 100);
                    // 每变化 1% 报告一次
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        // progress and total are final locals captured per post, so each Runnable
                        // carries the value at that moment rather than the latest one.
                        MAIN_HANDLER.post(new Runnable() {
                            @Override
                            public void run() {
                                inProgress(progress, total, id);
                            }
                        });
                    }
                }
            }
            fos.flush();
        } finally {
            try {
                // A failure closing the input is swallowed so that fos.close() in the same finally
                // still runs.
                is.close();
            } catch (IOException ignored) {
            }
            fos.close();
        }
        return file;
    }
}
