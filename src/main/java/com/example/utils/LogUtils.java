/*
 * Writes debug, warning and error messages to the Android log and appends the same text to a daily
 * file. Each log call copies its arguments and a caller stack frame, then starts its own thread.
 * That thread builds the line from a level word, the bracketed details from getLogInfo and the
 * message, logs it under the call's tag or the instance TAG, and hands it to saveLogToFile. The
 * file goes in a Data directory under external storage, or under the app's files directory when
 * that path is empty. Debug calls do this only when isDebug is true.
 */
package com.example.utils;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 日志系统
 * 
 */
public class LogUtils {
	 private static LogUtils _instance;
	    /**
	     * Severity numbers rise from VERBOSE 1 to ERROR 5; LEVEL is fixed at VERBOSE.
	     */
	    public final static int VERBOSE = 1;
	    public final static int DEBUG = 2;
	    public final static int INFO = 3;
	    public final static int WARN = 4;
	    public final static int ERROR = 5;
	    public final static int LEVEL = VERBOSE;
	    public final static String SEPARATOR = ",";
	    /**
	     * Default logcat tag: used by the one-argument calls, by two-argument calls whose tag is
	     * null or empty, and for file write errors.
	     */
	    private String TAG = "==LOG==";
	    private String user = "USER";
	    private String programName = "PRO";
	    /**
	     * The last tag and message passed in; each call overwrites them, but the logging threads
	     * read their own copies.
	     */
	    private String tag = "";
	    private String message = "";
	    private Context mContext;
	    /**
	     * Frame recorded by init, read only to derive the default tag in the three-argument
	     * constructor.
	     */
	    private StackTraceElement stackTraceElement;
	    /**
	     * Gates only the d calls; w and e always log.
	     */
	    private boolean isDebug = false;
	    
	    public LogUtils(Context context, String tag, boolean IsDebug) {
	        mContext = context;
	        // The default tag is derived from the caller's stack frame, so it must be captured first
	        init();
	        // A null or empty tag becomes the caller's file name before its first dot, e.g. a
	        // frame file MainActivity.java gives the tag MainActivity.
	        if (tag == null || "".equals(tag)) {
	            TAG = getDefaultTag(stackTraceElement);
	        } else {
	            TAG = tag; 
	        }
	        isDebug = IsDebug;
	    }
	    
	    /**
	     * Keeps TAG at its default unless setTag is called later; the frame init records here is
	     * not used for a tag.
	     */
	    public LogUtils(Context context, boolean IsDebug) {
	        isDebug = IsDebug;
	        mContext = context;
	        init();
	    }
	    
	    /**
	     * The first call creates and caches the instance, so the context and isDebug of later
	     * calls have no effect.
	     */
	    public static LogUtils getInstance(Context context, boolean isDebug) {
	        if (_instance == null) {
	            _instance = new LogUtils(context, isDebug);
	        }
	        return _instance;
	    }

	    public void init() {
	        // The frame is chosen by a fixed depth, so it depends on how many methods sit between
	        // the caller and init. Creating through getInstance puts getInstance at that depth
	        // instead of the code that called it. This frame gives the default tag; each log call
	        // captures its own caller's frame at the same depth.
	        stackTraceElement = Thread.currentThread().getStackTrace()[3];
	    }
	    
	    /**
	     * Null or empty input is ignored and the old value stays; user and programName are part of
	     * the log file name, so a change takes effect on the next write.
	     */
	    public void setUser(String user) {
	        if (user != null && !"".equals(user)) {
	            this.user = user;
	        }
	    }
	    
	    public void setTag(String tag) {
	        if (tag != null && !"".equals(tag)) {
	            this.TAG = tag;
	        }
	    }

	    public void setProgramName(String name) {
	        if (name != null && !"".equals(name)) {
	            this.programName = name;
	        }
	    }
	    
	    /**
	     * Each call starts a separate thread, so lines from quick successive calls may reach
	     * logcat and the file in a different order than they were made.
	     */
	    public void d(String Message) {
	        message = Message;
	        if (isDebug) {
	            new Thread(new Runnable() {
	                // This call's own values and call site: the fields may hold a later call's by then.
	                private String message = Message;
	                private StackTraceElement stackTraceElement = Thread.currentThread().getStackTrace()[3];
	                @Override
	                public void run() {
	                    String msg = "DEBUG:" + getLogInfo(stackTraceElement) + message + "\n";
	                    Log.d(TAG, msg);
	                    saveLogToFile(msg);
	                }
	            }).start();
	        }
	    }
	    
	    /**
	     * The fallback to TAG happens when the thread runs, so it uses whatever TAG holds at that
	     * moment.
	     */
	    public void d(String Tag, String Message) {
	        tag = Tag;
	        message = Message;
	        if (isDebug) {
	            new Thread(new Runnable() {
	                // This call's own values and call site: the fields may hold a later call's by then.
	                private String tag = Tag, message = Message;
	                private StackTraceElement stackTraceElement = Thread.currentThread().getStackTrace()[3];
	                @Override
	                public void run() {
	                    if (TextUtils.isEmpty(tag)) {
	                        tag = TAG;
	                    }
	                    String msg = "DEBUG:" + getLogInfo(stackTraceElement) + message + "\n";
	                    Log.d(tag, msg);
	                    saveLogToFile(msg);
	                }
	            }).start();
	        }
	    }
	    
	    public void w(String Message) {
	        message = Message;
	        new Thread(new Runnable() {
	            // This call's own values and call site: the fields may hold a later call's by then.
	            private String message = Message;
	            private StackTraceElement stackTraceElement = Thread.currentThread().getStackTrace()[3];
	            @Override
	            public void run() {
	                String msg = "WARNING:" + getLogInfo(stackTraceElement) + message + "\n";
	                Log.w(TAG, msg);
	                saveLogToFile(msg);
	            }
	        }).start();
	    }

	    public void w(String Tag, String Message) {
	        tag = Tag;
	        message = Message;
	        new Thread(new Runnable() {
	            // This call's own values and call site: the fields may hold a later call's by then.
	            private String tag = Tag, message = Message;
	            private StackTraceElement stackTraceElement = Thread.currentThread().getStackTrace()[3];
	            @Override
	            public void run() {
	                if (TextUtils.isEmpty(tag)) {
	                    tag = TAG;
	                }
	                String msg = "WARNING:" + getLogInfo(stackTraceElement) + message + "\n";
	                Log.w(tag, msg);
	                saveLogToFile(msg);
	            }
	        }).start();
	    }
	    
	    /**
	     * Same as the two-argument w but at error level, also without the isDebug check.
	     */
	    public void e(String Tag, String Message) {
	        tag = Tag;
	        message = Message;
	        new Thread(new Runnable() {
	            // This call's own values and call site: the fields may hold a later call's by then.
	            private String tag = Tag, message = Message;
	            private StackTraceElement stackTraceElement = Thread.currentThread().getStackTrace()[3];
	            @Override
	            public void run() {
	                if (TextUtils.isEmpty(tag)) {
	                    tag = TAG;
	                }
	                String msg = "ERRER:" + getLogInfo(stackTraceElement) + message + "\n";
	                Log.e(tag, msg);
	                saveLogToFile(msg);
	            }
	        }).start();
	    }
	    
	    public void e(String Message) {
	        message = Message;
	        new Thread(new Runnable() {
	            // This call's own values and call site: the fields may hold a later call's by then.
	            private String message = Message;
	            private StackTraceElement stackTraceElement = Thread.currentThread().getStackTrace()[3];
	            @Override
	            public void run() {
	                String msg = "ERRER:" + getLogInfo(stackTraceElement) + message + "\n";
	                Log.e(TAG, msg);
	                saveLogToFile(msg);
	            }
	        }).start();
	        
	    }
	    
	    /**
	     * Splits on a literal dot, since split takes a regex; for Foo.java the result is Foo.
	     */
	    public static final String getDefaultTag(StackTraceElement stackTraceElement) {
	        return stackTraceElement.getFileName().split("\\.")[0];
	    }
	    
	    /**
	     * Runs on the logging thread, so threadID and threadName describe that worker, not the
	     * caller, while file, class, method and line come from the captured frame. A result looks
	     * like [
	     * time=<time>threadID=12,threadName=Thread-3,fileName=Main.java,className=com.example.Main,methodName=onCreate,lineNumber=42
	     * ] with a trailing space before the message.
	     */
	    public static final String getLogInfo(StackTraceElement stackTraceElement) {
	        StringBuilder logInfoStringBuilder = new StringBuilder();

	        // 获取线程ID、名称，文件名，类名，方法名，行数等信息
	        String threadName = Thread.currentThread().getName();
	        long threadID = Thread.currentThread().getId();
	        String fileName = stackTraceElement.getFileName();
	        String className = stackTraceElement.getClassName();
	        String methodName = stackTraceElement.getMethodName();
	        int lineNumber = stackTraceElement.getLineNumber();

	        // 拼接信息
	        logInfoStringBuilder.append("[ ");
	        logInfoStringBuilder.append("time=" + DateUtils.getTime());
	        logInfoStringBuilder.append("threadID=" + threadID).append(SEPARATOR);
	        logInfoStringBuilder.append("threadName=" + threadName).append(SEPARATOR);
	        logInfoStringBuilder.append("fileName=" + fileName).append(SEPARATOR);
	        logInfoStringBuilder.append("className=" + className).append(SEPARATOR);
	        logInfoStringBuilder.append("methodName=" + methodName).append(SEPARATOR);
	        logInfoStringBuilder.append("lineNumber=" + lineNumber);
	        logInfoStringBuilder.append(" ] ");
	        return logInfoStringBuilder.toString();
	    }
	    
	    /**
	     * Appends msg to the file for the current short date; with default settings the name is
	     * <date>_PRO_USER.txt inside the directory from getMisDefaultPath.
	     */
	    public void saveLogToFile(String msg) {
	        String fileName = DateUtils.getStringDateShort() + "_" + programName + "_" + user
	                + ".txt";
	        fileName = getMisDefaultPath() + "/" + fileName;
	        File file = new File(fileName);

	        // 文件是否存在
	        if (file.exists()) {
	            // Opened in append mode so earlier lines are kept; getBytes uses the platform
	            // default charset.
	            try (FileOutputStream fos = new FileOutputStream(file, true)) {
	                fos.write(msg.getBytes());
	            } catch (IOException e) {
	                Log.e(TAG, e.getMessage());
	            }
	        } else {
	            try {
	                file.createNewFile();
	                // 再次写入
	                saveLogToFile(msg);
	            } catch (IOException e) {
	                Log.e(TAG, e.getMessage());
	            }
	        }
	    }
	    
	    /**
	     * Prefers the external storage root and falls back to the app's files directory only when
	     * that path is empty, then adds /Data and creates that single directory level if absent.
	     * If both are empty the result is empty.
	     */
	    private String getMisDefaultPath() {

	        String defPath = getInnerSDCardPath();
	        if ("".equals(defPath)) {
	            defPath = getOwnerFilePath();
	        }
	        if (!"".equals(defPath)) {
	            defPath = defPath + "/Data";
	            File file = new File(defPath);
	            if (!file.exists()) {
	                file.mkdir();
	            }
	        }
	        return defPath;
	    }
	    
	    private String getInnerSDCardPath() {
	        return Environment.getExternalStorageDirectory().getPath();
	    }
	    
	    private String getOwnerFilePath() {
	        return mContext.getFilesDir().getPath();
	    }
}
