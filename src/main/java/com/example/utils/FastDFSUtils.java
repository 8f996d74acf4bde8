/*
 * Wraps a FastDFS storage client for an Android app. Upload, download, file-info and delete
 * requests each run as a task on a shared fixed thread pool. Each task borrows a TrackerServer
 * from a shared ConnectionPool, builds a StorageClient1 on it, reports through a callback, and
 * returns the connection in a finally block. Both pools are static and are created together by the
 * first constructor call; getInstance keeps one instance, and dismiss shuts both down.
 * ConnectionPool keeps idle tracker connections in a blocking queue, and HeartBeat tests them
 * hourly on a Timer. The Context overload first copies the assets/fdfs folder into app-private
 * storage, so ClientGlobal can read the conf file from a real path.
 */
package com.example.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.csource.common.NameValuePair;
import org.csource.fastdfs.ClientGlobal;
import org.csource.fastdfs.FileInfo;
import org.csource.fastdfs.ProtoCommon;
import org.csource.fastdfs.StorageClient1;
import org.csource.fastdfs.StorageServer;
import org.csource.fastdfs.TrackerClient;
import org.csource.fastdfs.TrackerServer;
import org.jetbrains.annotations.NotNull;

public class FastDFSUtils {
    private final String TAG = FastDFSUtils.class.getName();

    //SingleTon Instance
    private static FastDFSUtils mInstance = null;

    /**
     * Default Arguments
     */
    public static int mMaxThreadCounts = 10;
    private static final int MAX_THREAD_COUNTS = 10;

    /**
     * Shared by every instance. Only the constructor creates it, and dismiss shuts it down and
     * sets it to null, so tasks must not be submitted after dismiss until getInstance runs again.
     */
    private static ExecutorService mFixedThreadPool = null;
    private static ConnectionPool mConnectionPool = null;

    private StorageClient1 mClient = null;

    /**
     * Creates the thread pool and the connection pool only when both are null, so later instances
     * reuse the first pair. mMaxThreadCounts is used as the thread count and as the pool's min and
     * max size; with the default of 10, each of the 10 worker threads can hold one connection at a
     * time. The three-argument ConnectionPool fills itself on a background thread.
     */
    public FastDFSUtils(String confPath) {
        if (mFixedThreadPool == null && mConnectionPool == null) {
            mFixedThreadPool = Executors.newFixedThreadPool(mMaxThreadCounts);
            mConnectionPool = new ConnectionPool(mMaxThreadCounts, mMaxThreadCounts, confPath);
        }
    }

    /**
     * Creates the instance only on the first call, and only when confPath names an existing file.
     * If the file is missing, null is returned and a later call may try again.
     */
    public static FastDFSUtils getInstance(String confPath) {
        if (mInstance == null) {
            if (new File(confPath).exists())
                mInstance = new FastDFSUtils(confPath);
            else
                new Exception("The conf file is not exist!");
        }
        return mInstance;
    }

    /**
     * Makes sure the conf files have been copied out of assets, then builds the instance from the
     * copied conf path. It returns null when the copy did not produce that file.
     */
    public static FastDFSUtils getInstance(Context context) {
        if (mInstance == null) {
            copyFilesFromAssets(context);
            String confPath = getInnerFilePath(context) + "fdfs_cliebt.conf";
            if (new File(confPath).exists())
                mInstance = new FastDFSUtils(confPath);
            else
                new Exception("The conf file is not exist!");
        }
        return mInstance;
    }

    /**
     * Tears down in order: shutdownNow interrupts running tasks, then the connection pool closes
     * its idle connections. Setting both pools and mInstance back to null lets the next
     * getInstance build everything again, since the constructor only creates pools when both are
     * null.
     */
    public static void dismiss() {
        if (mInstance != null) {
            if (mFixedThreadPool != null) {
                mFixedThreadPool.shutdownNow();
                mFixedThreadPool = null;
            }

            if (mConnectionPool != null) {
                mConnectionPool.dismissConnectionPool();
                mConnectionPool = null;
            }

            mInstance = null;
        }
    }

    /**
     * File Option
     **/

    public interface UploadCallback {
        void OnUploadSuccess(String url);

        void OnUploadFail(String error);
    }

    /**
     * Queues the upload, and the callback, which may be null, runs on a pool thread rather than
     * the caller's. On success it receives the file id string returned by upload_file1.
     */
    public void uploadFile(String path, UploadCallback uploadCallback) {
        mFixedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                // Checked before a connection is taken, so a missing file never borrows one.
                File file = new File(path);
                if (!file.exists()) {
                    if (uploadCallback != null) uploadCallback.OnUploadFail("Can't find file!");
                    return;
                }

                //Get Log ID
                String logId = UUID.randomUUID().toString();

                // Stays null until checkOut succeeds, so the finally block returns only a
                // connection that was actually borrowed.
                TrackerServer trackerServer = null;
                try {
                    //Get Connection
                    trackerServer = mConnectionPool.checkOut(logId);
                    StorageClient1 client = new StorageClient1(trackerServer, null);

                    //Upload file
                    NameValuePair[] metaList = new NameValuePair[1];
                    // The single metadata entry uses the local file name as key and the full local
                    // path as value.
                    metaList[0] = new NameValuePair(file.getName(), path);
                    String result = client.upload_file1(path, null, metaList);

                    if (uploadCallback != null) uploadCallback.OnUploadSuccess(result);

                } catch (Exception e) {
                    // The failure callback gets the exception's message, which can be null.
                    e.printStackTrace();
                    if(uploadCallback!=null)
                        uploadCallback.OnUploadFail(e.getMessage());
                } finally {
                    //Release Connection
                    if (trackerServer != null) mConnectionPool.checkIn(trackerServer, logId);
                }
            }
        });
    }

    public interface DownloadCallback {
        void OnDownloadSuccess(String filePath);

        void OnDownloadFail(String error);
    }

    /**
     * Downloads the remote file fully into memory, then writes it under tarFilepath with a random
     * UUID name that keeps the remote extension. tarFilepath is joined by plain concatenation, so
     * it needs a trailing separator, as the FilePathUtil getters give. A null or empty group falls
     * back to group1.
     */
    public void downloadFile(String group, @NotNull String file_url, String tarFilepath, DownloadCallback callback) {
        mFixedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                String groupName = group;
                if(group==null||group.length()<=0){
                    groupName = "group1";
                }
                //Get Log ID
                String logId = UUID.randomUUID().toString();

                TrackerServer trackerServer = null;
                try {
                    //Get Connection
                    trackerServer = mConnectionPool.checkOut(logId);

                    StorageClient1 client = new StorageClient1(trackerServer, null);

                    /*
                     * 1. group :不能为空 2. remoteFileName :不能为空 3. 路径必须存在，且file_buff中数值不能为空
                     * 5. file 为本地文件: 绝对路径+文件名.本地文件名后缀
                     */
                    byte[] b = client.download_file(groupName, file_url);

                    // Example: file_url "M00/00/00/abc.jpg" with tarFilepath "/sdcard/x/" gives
                    // "/sdcard/x/<uuid>.jpg". A file_url with no '.' makes lastIndexOf return -1,
                    // so substring throws and OnDownloadFail is called.
                    String tarFileFullPath = tarFilepath + UUID.randomUUID().toString() + file_url.substring(file_url.lastIndexOf('.'),file_url.length());

                    // The stream is closed before the success callback, so the file is complete
                    // when the callback reads it.
                    try (FileOutputStream out = new FileOutputStream(tarFileFullPath)) {
                        IOUtils.write(b, out);
                    }

                    if (callback != null) {
                        callback.OnDownloadSuccess(tarFileFullPath);
                    }
                } catch (Exception e) {
                    if (callback != null) {
                        callback.OnDownloadFail(e.getMessage());
                    }
                } finally {
                    //Release Connection
                    if (trackerServer != null) mConnectionPool.checkIn(trackerServer, logId);
                }

            }
        });
    }

    public interface GetFileInfoCallback {
        void OnGetFileInfoSuccess(FileInfo fileInfo);

        void OnGetFileInfoFail(String error);
    }

    /**
     * Queries a remote file's source address, size, creation time and CRC32, and hands the
     * FileInfo to the callback. A null result from get_file_info makes the print calls below
     * throw, so it reaches OnGetFileInfoFail instead of the success callback.
     */
    public void getFileInfo(String group, @NotNull String file_url, GetFileInfoCallback callback) {
        mFixedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                String groupName = group;
                if(group==null||group.length()<=0){
                    groupName = "group1";
                }

                String logId = UUID.randomUUID().toString();

                TrackerServer trackerServer = null;
                try {
                    //Get Connection
                    trackerServer = mConnectionPool.checkOut(logId);

                    StorageClient1 client = new StorageClient1(trackerServer, null);

                    /**
                     * 根据组名和远程文件名来获取文件信息
                     *
                     * @param groupName
                     *            the group name of the file
                     * @param fileName
                     *            the filename to query
                     * @return FileInfo object for success, null for fail
                     */
                    FileInfo fi = client.get_file_info(groupName, file_url);
                    System.out.println(fi.getSourceIpAddr());
                    System.out.println(fi.getFileSize());
                    System.out.println(fi.getCreateTimestamp());
                    System.out.println(fi.getCrc32());

                    if(callback!=null){
                        callback.OnGetFileInfoSuccess(fi);
                    }
                } catch (Exception e) {
                    if(callback!=null){
                        callback.OnGetFileInfoFail(e.getMessage());
                    }
                }finally {
                    if(trackerServer!=null){
                        mConnectionPool.checkIn(trackerServer,logId);
                    }
                }
            }
        });
    }

    public interface DeleteCallback {
        void OnDeleteSuccess();

        void OnDeleteFail(String Error);
    }

    /**
     * Deletes a remote file, defaulting the group to group1. A nonzero code from delete_file is
     * passed to OnDeleteFail as its decimal string, so code 2 becomes "2"; exceptions pass their
     * message instead.
     */
    public void delete(String group, @NotNull String file_url, DeleteCallback callback) {
        mFixedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                String groupName = group;
                if(group==null||group.length()<=0){
                    groupName = "group1";
                }

                String logId = UUID.randomUUID().toString();

                TrackerServer trackerServer = null;
                try {
                    //Get Connection
                    trackerServer = mConnectionPool.checkOut(logId);

                    StorageClient1 client = new StorageClient1(trackerServer, null);

                    /**
                     * 根据组名和远程文件名来删除一个文件
                     *
                     * @param groupName
                     *            the group name to delete from
                     * @param fileName
                     *            the filename to delete
                     * @return 0 for success, none zero for fail (error code)
                     */
                    int result = client.delete_file(groupName, file_url);

                    // The two checks are exclusive, so a non-null callback gets exactly one call.
                    if (callback != null && result == 0) {
                        callback.OnDeleteSuccess();
                    }

                    if (callback != null && result != 0) {
                        callback.OnDeleteFail(String.valueOf(result));
                    }

                } catch (Exception e) {
                    if (callback != null) {
                        callback.OnDeleteFail(e.getMessage());
                    }
                }finally {
                    if(trackerServer!=null){
                        mConnectionPool.checkIn(trackerServer,logId);
                    }
                }
            }
        });
    }

    /**
     * 从assets递归复制文件或文件夹到目标路径
     */
    private static void copyFilesFromAssets(Context context, String srcPath, String tarPath) {
        // AssetManager.list returns an empty array for a plain file, which is how files are told
        // apart from folders here. An empty asset folder also takes the file branch, and its open
        // fails into the catch.
        try {
            String[] fileNames = context.getAssets().list(srcPath);
            if (fileNames.length <= 0) {
                //单个文件，直接复制
                InputStream is = context.getAssets().open(srcPath);
                // Overwrites any existing file at tarPath. The bytes are copied in 1024-byte
                // chunks.
                FileOutputStream fos = new FileOutputStream(new File(tarPath));
                byte[] buffer = new byte[1024];
                int byteCount;
                while ((byteCount = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, byteCount);
                }
                fos.flush();
                is.close();
                fos.close();
                return;
            }

            //文件夹，创建目标目录后递归复制子项
            File file = new File(tarPath);
            // The target folder must exist before its children are written.
            file.mkdirs();
            for (String fileName : fileNames) {
                // Each child keeps its own name, so assets/fdfs/X ends up at FastdfsConf/X.
                copyFilesFromAssets(context, srcPath + File.separator + fileName, tarPath + File.separator + fileName);
            }
        } catch (Exception e) {
            // Errors are only printed. A partial copy shows up later when getInstance finds no
            // conf file.
            e.printStackTrace();
        }
    }

    /**
     * Returns the FastdfsConf folder under the app's files directory, creating it if needed. The
     * path ends with a separator, so callers append a file name directly.
     */
    private static String getInnerFilePath(Context context) {
        String path = context.getFilesDir().getAbsolutePath() + File.separator + "FastdfsConf";
        File tarFolder = new File(path);
        if (tarFolder != null && !tarFolder.exists()) {
            tarFolder.mkdirs();
        }
        return tarFolder.getPath() + File.separator;
    }

    /**
     * 配置文件不存在时从assets/fdfs复制
     */
    public static void copyFilesFromAssets(Context context) {
        // Copies the whole fdfs asset folder when either expected file is missing; files already
        // present are overwritten by the copy.
        if (!new File(getConfFilePath(context)).exists() || !new File(getPropertyFilePath(context)).exists()) {
            copyFilesFromAssets(context, "fdfs", getInnerFilePath(context));
        }
    }

    /**
     * Must name the same file that getInstance(Context) opens.
     */
    public static String getConfFilePath(Context context) {
        return getInnerFilePath(context) + "fdfs_cliebt.conf";
    }

    public static String getPropertyFilePath(Context context) {
        return getInnerFilePath(context) + "FastdfsClient.properties";
    }

    /**
     * 连接池
     *
     */
    public static class ConnectionPool {
        /**
         * Starting attempt number for createTrackerServer. Beginning at 1, its retry loop runs
         * while flag is below 5, giving at most four reconnect attempts after the first.
         */
        private static final int COUNT = 1;
        //存放空闲的TrackerServer
        private LinkedBlockingQueue<TrackerServer> idleConnectionPool = new LinkedBlockingQueue<>();

        //连接池初始值
        private long minPoolSize = 10;
        //连接池最大容量
        private long maxPoolSize = 30;
        //获取连接池现在的大小
        private volatile long nowPoolSize = 0;
        //from idle connection pool get connection timeOut
        private long waitTimes = 200;
        //configFilePath
        private String configFilePath = null;

        //heartBeat
        private HeartBeat beat;

        /**
         * Fills the pool on the calling thread before starting the heartbeat, so the constructor
         * returns with up to minPoolSize connections already idle.
         */
        public ConnectionPool(long minPoolSize, long maxPoolSize, long waitTimes, @NotNull String confPath) {
            String logId = UUID.randomUUID().toString();
            System.out.println("[线程池构造方法(ConnectionPool)][" + logId + "][默认参数：minPoolSize=" + minPoolSize + ",maxPoolSize=" + maxPoolSize +
                    ",waitTimes=" + waitTimes + "]");

            this.minPoolSize = minPoolSize;
            this.maxPoolSize = maxPoolSize;
            this.waitTimes = waitTimes;
            this.configFilePath = confPath;
            this.poolInit(logId, confPath);

            //start beat
            this.beat = new HeartBeat(this);
            beat.startBeat();
        }

        /**
         * Unlike the four-argument constructor, this one fills the pool on a background thread; a
         * checkOut before it is filled waits for a connection. waitTimes keeps its default of 200.
         */
        public ConnectionPool(long minPoolSize, long maxPoolSize, @NotNull String confPath) {
            String logId = UUID.randomUUID().toString();
            System.out.println("[线程池构造方法(ConnectionPool)][" + logId + "][默认参数：minPoolSize=" + minPoolSize + ",maxPoolSize=" + maxPoolSize +
                    ",waitTimes=" + waitTimes + "]");

            this.minPoolSize = minPoolSize;
            this.maxPoolSize = maxPoolSize;
            this.configFilePath = confPath;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    poolInit(logId, confPath);
                }
            }).start();

            //start beat
            this.beat = new HeartBeat(this);
            beat.startBeat();
        }

        /**
         * ClientGlobal.init must run before any TrackerClient is made. If it throws, the pool stays
         * empty.
         */
        private void poolInit(String logId, String configFilePath) {
            try {
                initClientGlobal(configFilePath);

                // Each call adds at most one connection and a failed one is not repeated here, so
                // the pool can start with fewer than minPoolSize connections.
                for (int i = 0; i < minPoolSize; i++) {
                    this.createTrackerServer(logId, COUNT);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * flag counts attempts so far, and each retry re-runs ClientGlobal.init from the stored
         * config path before connecting again.
         */
        private void createTrackerServer(String logId, int flag) {
            System.out.println("[创建TrackerServer(createTrackerServer)][" + logId + "]");

            TrackerServer trackerServer = null;

            try {
                TrackerClient trackerClient = new TrackerClient();
                trackerServer = trackerClient.getConnection();

                while (trackerServer == null && flag < 5) {
                    System.out.println("[创建TrackerServer(createTrackerServer)][" + logId + "][第" + flag + "次重建]");
                    flag++;
                    initClientGlobal(configFilePath);
                    trackerServer = trackerClient.getConnection();
                }
                // The connection is queued and counted only after activeTest succeeds. If the
                // connect or the test throws, neither the add nor the nowPoolSize increment
                // happens, and finally closes it; a queued one stays open for the pool.
                ProtoCommon.activeTest(trackerServer.getSocket());
                idleConnectionPool.add(trackerServer);
                trackerServer = null;
                // Synchronized because drop decrements the same counter from other threads under
                // this lock.
                synchronized (this) {
                    nowPoolSize++;
                }
            } catch (Exception e) {
                System.out.println("[创建TrackerServer(createTrackerServer)][" + logId + "][异常：{" + e.getMessage() + "}]");
            } finally {
                if (trackerServer != null) {
                    try {
                        trackerServer.close();
                    } catch (Exception e) {
                        System.out.println("[创建TrackerServer(createTrackerServer)--关闭trackerServer异常][" + logId + "][异常：{" + e.getMessage() + "}]");
                    }
                }
            }

        }

        /**
         * Takes an idle connection without waiting. When none is idle and the counted size is
         * below maxPoolSize, it creates one and then waits up to waitTimes seconds for any idle
         * connection, which may be one another thread has returned. At the maximum it fails at
         * once. For example, with max 10 and all 10 checked out, an 11th caller gets the timeout
         * exception immediately.
         */
        public TrackerServer checkOut(@NotNull String logId) throws Exception {
            System.out.println("[获取空闲连接(checkOut)][" + logId + "]");
            TrackerServer trackerServer = this.idleConnectionPool.poll();

            if (trackerServer == null) {
                if (this.nowPoolSize < this.maxPoolSize) {
                    createTrackerServer(logId, COUNT);
                    try {
                        // poll returns null on timeout, and the next check turns that into an
                        // exception; this catch is only reached if the wait is interrupted.
                        trackerServer = this.idleConnectionPool.poll(waitTimes, TimeUnit.SECONDS);
                    } catch (Exception e) {
                        System.out.println("[获取空闲连接(checkOut)-error][" + logId + "][error:获取连接超时:{" + e.getMessage() + "}]");
                        throw new Exception("IDLE connection timeout");
                    }
                }
                if (trackerServer == null) {
                    System.out.println("[获取空闲连接(checkOut)-error][" + logId + "][error:获取连接超时（" + waitTimes + "s）]");
                    throw new Exception("IDLE connection timeout");
                }
            }

            System.out.println("[获取空闲连接(checkOut)][" + logId + "][获取空闲连接成功]");

            return trackerServer;
        }

        /**
         * Returns the connection to the queue only while fewer than minPoolSize are idle.
         * Otherwise the connection is dropped: closed, and the count drops by one. For example,
         * with min 10 and 10 already idle, the returned one is closed.
         */
        public void checkIn(@NotNull TrackerServer trackerServer, @NotNull String logId) {
            System.out.println("[释放当前连接(checkIn)][" + logId + "][prams:" + trackerServer + "] ");

            if (trackerServer != null) {
                if (idleConnectionPool.size() < minPoolSize) {
                    idleConnectionPool.add(trackerServer);
                } else {
                    drop(trackerServer, logId);
                }
            }
        }

        /**
         * Lowers the counted size, never below zero, and closes the connection. The idle queue is
         * not touched, so callers must already have taken the connection out of it or clear the
         * queue afterwards.
         */
        public void drop(@NotNull TrackerServer trackerServer, @NotNull String logId) {
            System.out.println("[删除不可用连接方法(drop)][" + logId + "][parms:" + trackerServer + "] ");

            if (trackerServer != null) {
                try {
                    synchronized (this) {
                        if (nowPoolSize != 0)
                            nowPoolSize -= 1;
                    }

                    trackerServer.close();
                } catch (IOException e) {
                    System.out.println("[删除不可用连接方法(drop)--关闭trackerServer异常][" + logId + "][异常：{" + e.getMessage() + "}]");
                }
            }
        }

        private void initClientGlobal(String path) throws Exception {
            ClientGlobal.init(path);
        }

        /**
         * Returns the live queue itself, which HeartBeat polls from and adds back into.
         */
        public LinkedBlockingQueue<TrackerServer> getIdleConnectionPool() {
            return idleConnectionPool;
        }

        /**
         * Stops the heartbeat and closes the idle connections. After this, checkOut and checkIn
         * cannot be used on this pool.
         */
        public void dismissConnectionPool() {
            beat.stopBeat();
            // drop leaves the queue alone, so iterating over it is not disturbed; clear then
            // empties it.
            for (TrackerServer trackerServer : idleConnectionPool) {
                drop(trackerServer, "dismissConnectionPool");
            }
            idleConnectionPool.clear();
            idleConnectionPool = null;
        }

        public long getMinPoolSize() {
            return minPoolSize;
        }

        /**
         * Zero is ignored and the current value is kept; any other value, including a negative
         * one, is taken.
         */
        public void setMinPoolSize(long minPoolSize) {
            if (minPoolSize != 0) {
                this.minPoolSize = minPoolSize;
            }
        }

        public long getMaxPoolSize() {
            return maxPoolSize;
        }

        public void setMaxPoolSize(long maxPoolSize) {
            if (maxPoolSize != 0) {
                this.maxPoolSize = maxPoolSize;
            }
        }

        public long getWaitTimes() {
            return waitTimes;
        }

        /**
         * Accepts an int that is stored in the long field and read as seconds by checkOut.
         */
        public void setWaitTimes(int waitTimes) {
            if (waitTimes != 0) {
                this.waitTimes = waitTimes;
            }
        }
    }

    /**
     * Periodically tests one pool's idle connections, putting working ones back and dropping those
     * whose test throws.
     */
    public static class HeartBeat {
        /**
         * One hour in milliseconds, used both as the first delay and as the period.
         */
        public static int anHour = 60 * 60 * 1000;
        /**
         * Seconds to wait for an idle connection on each step of the sweep.
         */
        public static int waitTimes = 200;
        private ConnectionPool pool = null;
        private Timer timer;

        public HeartBeat(ConnectionPool pool) {
            this.pool = pool;
        }

        public void startBeat() {
            System.out.println("[心跳任务方法（startBeat）]");

            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    String logId = UUID.randomUUID().toString();

                    System.out.println("[心跳任务方法（startBeat）][" + logId + "][Description:对idleConnectionPool中的TrackerServer进行监测]");

                    LinkedBlockingQueue<TrackerServer> idleConnectionPool = pool.getIdleConnectionPool();
                    TrackerServer ts = null;
                    // Each step takes from the head and puts a working connection back at the
                    // tail. If the queue is not changed meanwhile, a sweep of size steps visits
                    // each idle connection once.
                    for (int i = 0; i < idleConnectionPool.size(); i++) {
                        try {
                            ts = idleConnectionPool.poll(waitTimes, TimeUnit.SECONDS);
                            // Ends the sweep when no connection turned up within the wait, for
                            // example when other threads have checked them all out.
                            if (ts == null)
                                return;
                            ProtoCommon.activeTest(ts.getSocket());
                            idleConnectionPool.add(ts);
                        } catch (Exception e) {
                            System.out.println("[心跳任务方法（startBeat）][" + logId + "][异常：当前连接已不可用将进行重新获取连接]");

                            // The dropped connection is not replaced here; checkOut creates new
                            // ones on demand while the count is below maxPoolSize.
                            pool.drop(ts, logId);
                        }
                    }
                }
            };

            timer = new Timer();

            // First run one hour after start, then hourly, on the Timer's own thread until
            // stopBeat cancels it.
            timer.schedule(timerTask, anHour, anHour);
        }

        public void stopBeat() {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }

    }

}
