/*
 * Resolves a file's MIME type from its name alone: the last extension is matched against a fixed
 * table first, then the platform MimeTypeMap, and anything unmatched gets the wildcard type.
 */
package Update;

import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Locale;

/**
 * 根据文件扩展名获取MIME类型（用于打开文件/安装APK）
 */
public class MIMEType {

    private static final String[][] MIME_MAP_TABLE = {
            {".apk", "application/vnd.android.package-archive"},
            {".txt", "text/plain"},
            {".htm", "text/html"},
            {".html", "text/html"},
            {".xml", "text/xml"},
            {".pdf", "application/pdf"},
            {".doc", "application/msword"},
            {".docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"},
            {".xls", "application/vnd.ms-excel"},
            {".xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"},
            {".ppt", "application/vnd.ms-powerpoint"},
            {".pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation"},
            {".zip", "application/zip"},
            {".rar", "application/x-rar-compressed"},
            {".jpg", "image/jpeg"},
            {".jpeg", "image/jpeg"},
            {".png", "image/png"},
            {".gif", "image/gif"},
            {".bmp", "image/bmp"},
            {".mp3", "audio/x-mpeg"},
            {".wav", "audio/x-wav"},
            {".mp4", "video/mp4"},
            {".3gp", "video/3gpp"},
            {".avi", "video/x-msvideo"},
            {".mov", "video/quicktime"},
            {".wmv", "audio/x-ms-wmv"},
    };

    /**
     * 根据文件扩展名获取MIME类型
     *
     * @param file 文件
     * @return MIME类型，未知类型返回通配类型（星号/星号）
     */
    public static String getMIMEType(File file) {
        String type = "*/*";
        String fName = file.getName();
        // Only the last dot counts, so archive.tar.gz is looked up as .gz.
        int dotIndex = fName.lastIndexOf(".");
        if (dotIndex < 0) {
            return type;
        }
        // Keeps the dot so the result matches the table keys, and Locale.US keeps lowercasing
        // independent of the device language, so Report.PDF becomes .pdf.
        String end = fName.substring(dotIndex).toLowerCase(Locale.US);
        // A name ending in a dot leaves just ".", which has no extension.
        if (end.length() <= 1) {
            return type;
        }
        // Table entries take precedence over MimeTypeMap for the same extension, and the first
        // matching row wins.
        for (String[] pair : MIME_MAP_TABLE) {
            if (end.equals(pair[0])) {
                return pair[1];
            }
        }
        // MimeTypeMap expects the extension without the dot.
        String fromMap = MimeTypeMap.getSingleton().getMimeTypeFromExtension(end.substring(1));
        if (fromMap != null) {
            return fromMap;
        }
        return type;
    }
}
