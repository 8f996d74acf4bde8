/*
 * Checks FastDFSUtils end to end against a local FastDFS server started for each test. setUp
 * starts that server, copies the client configuration out of the app assets, points its
 * tracker_server line at the server's port, then gets the FastDFSUtils singleton and waits until
 * its connection pool holds ten idle connections; tearDown dismisses the singleton and stops the
 * server. Every operation is asynchronous, so each test passes a Done future as the callback and
 * blocks on it. The pool is reached by reflection on the private static field mConnectionPool, so
 * renaming that field breaks pool().
 */
package com.example.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.csource.fastdfs.FileInfo;
import org.csource.fastdfs.TrackerServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import fastdfs.FastDfsServer;

/** FastDFSUtils against the FastDFS stand-in: the conf copied from assets is pointed at it, as a deployment would be. */
@RunWith(RobolectricTestRunner.class)
public class FastDFSUtilsTest {
    private FastDfsServer server;
    private FastDFSUtils fdfs;
    private File dir;

    @Before
    public void setUp() throws Exception {
        // The port the server listens on is read back with getPort, so the rewritten configuration
        // names whatever port it got.
        server = FastDfsServer.start(0);
        Context ctx = RuntimeEnvironment.getApplication();
        FastDFSUtils.copyFilesFromAssets(ctx);
        File conf = new File(FastDFSUtils.getConfFilePath(ctx));
        String text = new String(Files.readAllBytes(conf.toPath()), StandardCharsets.UTF_8);
        Files.write(conf.toPath(), text.replaceAll("tracker_server\\s*=.*", "tracker_server = 127.0.0.1:" + server.getPort())
                .getBytes(StandardCharsets.UTF_8));
        fdfs = FastDFSUtils.getInstance(ctx);
        // the pool fills on a background thread; wait until its ten connections are idle
        FastDFSUtils.ConnectionPool pool = pool();
        // The wait is bounded at ten seconds and does not fail on its own; if the pool is still
        // short, the test runs with fewer idle connections.
        long end = System.currentTimeMillis() + 10000;
        while (pool.getIdleConnectionPool().size() < 10 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        dir = new File(ctx.getFilesDir(), "fdfs-test");
        // mkdirs returns false for a directory that already exists, so setUp fails if fdfs-test is
        // already there.
        assertTrue(dir.mkdirs());
    }

    @After
    public void tearDown() {
        // uploadStraightAfterGetInstance relies on dismiss making the next getInstance build a new
        // instance with a pool that starts filling again.
        FastDFSUtils.dismiss();
        server.stop();
    }

    @Test
    public void uploadInfoDownloadDelete() throws Exception {
        byte[] content = "体检报告 report 2024".getBytes(StandardCharsets.UTF_8);
        File local = new File(dir, "report.txt");
        Files.write(local.toPath(), content);

        Done up = new Done();
        fdfs.uploadFile(local.getPath(), up);
        String fileId = (String) up.result();
        assertTrue(fileId, fileId.matches("group1/M00/00/00/.+\\.txt"));
        // The remote name is the file id without its group, e.g. "M00/00/00/abc.txt"; the info,
        // download and delete calls take it together with a group.
        String remote = fileId.substring("group1/".length());

        Done info = new Done();
        fdfs.getFileInfo("group1", remote, info);
        FileInfo fi = (FileInfo) info.result();
        CRC32 crc = new CRC32();
        crc.update(content);
        assertEquals(content.length, fi.getFileSize());
        // CRC32.getValue holds an unsigned 32-bit sum in a long; the int cast keeps its low 32
        // bits, the same bits getCrc32 reports.
        assertEquals((int) crc.getValue(), fi.getCrc32());
        assertEquals("127.0.0.1", fi.getSourceIpAddr());

        Done down = new Done();
        // The target directory ends with File.separator; the returned path is then checked to lie
        // in it and to keep the .txt ending.
        fdfs.downloadFile(null, remote, dir.getPath() + File.separator, down); // null group means group1
        String path = (String) down.result();
        assertTrue(path, path.startsWith(dir.getPath()) && path.endsWith(".txt"));
        assertArrayEquals(content, Files.readAllBytes(new File(path).toPath()));

        Done del = new Done();
        fdfs.delete("group1", remote, del);
        assertEquals(Boolean.TRUE, del.result());
        Done again = new Done();
        fdfs.delete("group1", remote, again);
        // The second delete finds no file, and the fail callback receives the storage's error code
        // as text.
        assertEquals("fail 2", again.result()); // ENOENT from the storage is passed on as its code
    }

    @Test
    public void failuresReachTheFailCallbacks() throws Exception {
        Done missing = new Done();
        fdfs.uploadFile(new File(dir, "nothing.jpg").getPath(), missing);
        // A missing local file is reported through OnUploadFail rather than thrown to the caller.
        assertEquals("fail Can't find file!", missing.result());

        File local = new File(dir, "a.png");
        Files.write(local.toPath(), new byte[]{1, 2, 3});
        Done up = new Done();
        fdfs.uploadFile(local.getPath(), up);
        String remote = ((String) up.result()).substring("group1/".length());

        // An unknown group fails in the storage lookup, so download and delete report the same
        // message.
        Done down = new Done();
        fdfs.downloadFile("group2", remote, dir.getPath() + File.separator, down);
        assertEquals("fail getStoreStorage fail, errno code: 2", down.result()); // the tracker knows no group2
        Done del = new Done();
        fdfs.delete("group2", remote, del);
        assertEquals("fail getStoreStorage fail, errno code: 2", del.result());
        Done info = new Done();
        fdfs.getFileInfo("group1", "M00/00/00/short.png", info); // not a storage file name
        assertTrue(String.valueOf(info.result()).startsWith("fail ")); // the client returns null, its use throws
    }

    @Test
    public void uploadStraightAfterGetInstance() throws Exception {
        File local = new File(dir, "early.txt");
        Files.write(local.toPath(), new byte[]{1, 2, 3});
        Done up = new Done();
        // Dismissing and calling getInstance again starts a new pool that is still filling, which
        // is the case this test covers.
        FastDFSUtils.dismiss();
        fdfs = FastDFSUtils.getInstance(RuntimeEnvironment.getApplication());
        // the pool is still filling: a checkout waits for a connection
        pool().checkIn(pool().checkOut("early"), "early");
        fdfs.uploadFile(local.getPath(), up);
        assertTrue(String.valueOf(up.result()).startsWith("group1/M00/"));
    }

    @Test
    public void pooledConnectionsStayOpen() throws Exception {
        TrackerServer idle = pool().checkOut("open");
        assertNotNull(idle.getInputStream()); // a closed connection has no socket until it reconnects
    }

    private static FastDFSUtils.ConnectionPool pool() throws Exception {
        // setAccessible lets the private field be read; get takes null as the target because the
        // field is static.
        Field poolField = FastDFSUtils.class.getDeclaredField("mConnectionPool");
        poolField.setAccessible(true);
        return (FastDFSUtils.ConnectionPool) poolField.get(null);
    }

    /** One callback for every operation: the success value (or TRUE), or "fail " + the error. */
    private static class Done extends CompletableFuture<Object> implements FastDFSUtils.UploadCallback,
            FastDFSUtils.DownloadCallback, FastDFSUtils.GetFileInfoCallback, FastDFSUtils.DeleteCallback {
        Object result() throws Exception {
            // A callback that never fires makes get throw TimeoutException after ten seconds,
            // which fails the test.
            return get(10, TimeUnit.SECONDS);
        }

        /**
         * A CompletableFuture keeps only the first complete call, so any later callback for the
         * same operation is ignored.
         */
        public void OnUploadSuccess(String url) { complete(url); }
        public void OnUploadFail(String error) { complete("fail " + error); }
        public void OnDownloadSuccess(String filePath) { complete(filePath); }
        public void OnDownloadFail(String error) { complete("fail " + error); }
        public void OnGetFileInfoSuccess(FileInfo fileInfo) { complete(fileInfo); }
        public void OnGetFileInfoFail(String error) { complete("fail " + error); }
        public void OnDeleteSuccess() { complete(Boolean.TRUE); }
        public void OnDeleteFail(String error) { complete("fail " + error); }
    }
}
