/*
 * Stand-in for the FastDFS tracker and storage servers (the FastDFS server can't be had here).
 *
 * One ServerSocket on 127.0.0.1 plays both roles: as the tracker it names itself (its own ip and
 * port) as the storage of group "group1", and as that storage it keeps the uploaded files in
 * memory. It speaks the subset of the FastDFS wire protocol that the client library
 * org.csource fastdfs-client-java 1.27 uses for StorageClient(1) upload, download, file info,
 * delete and metadata, and for ProtoCommon.activeTest / closeSocket:
 *
 *   header (10 bytes): body length (8 bytes, big-endian) | command (1) | status (1, errno, 0 = ok)
 *   every reply has command 100 (TRACKER_PROTO_CMD_RESP = STORAGE_PROTO_CMD_RESP)
 *
 *   111 active test            body -                                  reply -
 *    82 quit                   body -                                  (connection closed)
 *   101 query store, no group  body -                                  reply group(16) ip(15) port(8) store path index(1)
 *   104 query store, group     body group(16)                          reply as 101
 *   102 query fetch one        body group(16) filename                 reply group(16) ip(15) port(8)
 *   103 query update           body group(16) filename                 reply as 102
 *    11 upload file            body store path index(1) size(8) ext(6) content
 *                                                                      reply group(16) filename
 *    13 set metadata           body filename len(8) meta len(8) flag(1, 'O' or 'M') group(16) filename meta
 *    15 get metadata           body group(16) filename                 reply meta
 *    14 download file          body offset(8) bytes(8, 0 = to the end) group(16) filename
 *                                                                      reply content
 *    22 query file info        body group(16) filename                 reply size(8) create time(8) crc32(8) ip(16)
 *    12 delete file            body group(16) filename                 reply -
 *
 * Metadata is "name\u0002value" records joined by "\u0001". File names follow the server's form
 * "M00/00/00/" + 27 base64 chars ('-' and '_' for 62 and 63) of ip(4) | create time(4) |
 * size(8, top bit set, random bits 32..57, size in the low 32 bits) | crc32(4), then digits and
 * ".ext" padding the rest to 7 chars (44 in all), because StorageClient.get_file_info decodes a
 * 44-char name itself and asks the storage (command 22) only for other names.
 *
 * Usage: FastDfsServer server = FastDfsServer.start(0); ... server.getPort(); server.stop();
 * or from a shell: java ... fastdfs.FastDfsServer 22122
 */
package fastdfs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;

public class FastDfsServer {
    public static final String GROUP_NAME = "group1";
    private static final String HOST = "127.0.0.1";
    private static final Charset CHARSET = Charset.forName("UTF-8");

    private static final byte CMD_RESP = 100;
    private static final byte CMD_QUIT = 82;
    private static final byte CMD_ACTIVE_TEST = 111;
    private static final byte CMD_QUERY_STORE_WITHOUT_GROUP_ONE = 101;
    private static final byte CMD_QUERY_FETCH_ONE = 102;
    private static final byte CMD_QUERY_UPDATE = 103;
    private static final byte CMD_QUERY_STORE_WITH_GROUP_ONE = 104;
    private static final byte CMD_UPLOAD_FILE = 11;
    private static final byte CMD_DELETE_FILE = 12;
    private static final byte CMD_SET_METADATA = 13;
    private static final byte CMD_DOWNLOAD_FILE = 14;
    private static final byte CMD_GET_METADATA = 15;
    private static final byte CMD_QUERY_FILE_INFO = 22;

    private static final byte ENOENT = 2;
    private static final byte EINVAL = 22;

    private static final int GROUP_LEN = 16;
    private static final int IP_LEN = 16;
    private static final int EXT_LEN = 6;
    private static final String FILE_PATH = "M00/00/00/";
    private static final String RECORD_SEPARATOR = "\u0001";
    private static final String FIELD_SEPARATOR = "\u0002";
    // Bits the client reads as "appender file" (58) and "trunk file" (59) stay clear.
    private static final long RANDOM_SIZE_BITS = 0x03FFFFFF00000000L;

    private static class StoredFile {
        final byte[] content;
        final int createTime;
        final int crc32;
        final Map<String, String> metadata = new LinkedHashMap<>();

        StoredFile(byte[] content, int createTime, int crc32) {
            this.content = content;
            this.createTime = createTime;
            this.crc32 = crc32;
        }
    }

    private final ServerSocket serverSocket;
    private final Map<String, StoredFile> files = new ConcurrentHashMap<>();
    private final Set<Socket> clients = Collections.newSetFromMap(new ConcurrentHashMap<Socket, Boolean>());
    private final Random random = new Random();
    private final Thread acceptor;
    private volatile boolean running = true;

    private FastDfsServer(int port) throws IOException {
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getByName(HOST), port));
        acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptLoop();
            }
        }, "FastDfsServer-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Starts the server on 127.0.0.1; port 0 picks a free port. */
    public static FastDfsServer start(int port) throws IOException {
        return new FastDfsServer(port);
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Closes the listening socket and every open connection; stored files are dropped. */
    public void stop() {
        running = false;
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        try {
            // the listening socket is really released once the accepting thread has left accept()
            acceptor.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        for (Socket socket : clients) {
            closeQuietly(socket);
        }
        clients.clear();
        files.clear();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 22122;
        FastDfsServer server = start(port);
        System.out.println("FastDFS stand-in (tracker + storage " + GROUP_NAME + ") on " + HOST + ":" + server.getPort());
        Thread.currentThread().join();
    }

    private void acceptLoop() {
        while (running) {
            final Socket socket;
            try {
                socket = serverSocket.accept();
            } catch (IOException e) {
                return;
            }
            clients.add(socket);
            Thread worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    serve(socket);
                }
            }, "FastDfsServer-conn");
            worker.setDaemon(true);
            worker.start();
        }
    }

    /** Requests on one connection are answered in turn until QUIT or end of stream. */
    private void serve(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            OutputStream out = socket.getOutputStream();
            byte[] header = new byte[10];
            while (running) {
                try {
                    in.readFully(header);
                } catch (EOFException e) {
                    return;
                }
                long bodyLen = readLong(header, 0);
                byte cmd = header[8];
                if (cmd == CMD_QUIT) {
                    return;
                }
                if (bodyLen < 0 || bodyLen > Integer.MAX_VALUE) {
                    return;
                }
                byte[] body = new byte[(int) bodyLen];
                in.readFully(body);
                handle(cmd, body, out);
            }
        } catch (IOException e) {
            // connection dropped by the peer or by stop()
        } finally {
            clients.remove(socket);
            closeQuietly(socket);
        }
    }

    private void handle(byte cmd, byte[] body, OutputStream out) throws IOException {
        switch (cmd) {
            case CMD_ACTIVE_TEST:
                reply(out, (byte) 0, new byte[0]);
                break;
            case CMD_QUERY_STORE_WITHOUT_GROUP_ONE:
                reply(out, (byte) 0, storeAnswer());
                break;
            case CMD_QUERY_STORE_WITH_GROUP_ONE:
                if (body.length != GROUP_LEN) {
                    reply(out, EINVAL, new byte[0]);
                } else if (!GROUP_NAME.equals(readString(body, 0, GROUP_LEN))) {
                    reply(out, ENOENT, new byte[0]);
                } else {
                    reply(out, (byte) 0, storeAnswer());
                }
                break;
            case CMD_QUERY_FETCH_ONE:
            case CMD_QUERY_UPDATE:
                queryFetch(body, out);
                break;
            case CMD_UPLOAD_FILE:
                upload(body, out);
                break;
            case CMD_SET_METADATA:
                setMetadata(body, out);
                break;
            case CMD_GET_METADATA:
                getMetadata(body, out);
                break;
            case CMD_DOWNLOAD_FILE:
                download(body, out);
                break;
            case CMD_QUERY_FILE_INFO:
                queryFileInfo(body, out);
                break;
            case CMD_DELETE_FILE:
                delete(body, out);
                break;
            default:
                reply(out, EINVAL, new byte[0]);
                break;
        }
    }

    /** Tracker: this server is the storage for new files (store path index 0). */
    private byte[] storeAnswer() {
        byte[] answer = new byte[GROUP_LEN + IP_LEN - 1 + 8 + 1];
        putString(answer, 0, GROUP_LEN, GROUP_NAME);
        putString(answer, GROUP_LEN, IP_LEN - 1, HOST);
        putLong(answer, GROUP_LEN + IP_LEN - 1, getPort());
        answer[answer.length - 1] = 0;
        return answer;
    }

    /** Tracker: names this server as the storage holding a file of group1. */
    private void queryFetch(byte[] body, OutputStream out) throws IOException {
        if (body.length <= GROUP_LEN) {
            reply(out, EINVAL, new byte[0]);
            return;
        }
        if (!GROUP_NAME.equals(readString(body, 0, GROUP_LEN))) {
            reply(out, ENOENT, new byte[0]);
            return;
        }
        byte[] answer = new byte[GROUP_LEN + IP_LEN - 1 + 8];
        putString(answer, 0, GROUP_LEN, GROUP_NAME);
        putString(answer, GROUP_LEN, IP_LEN - 1, HOST);
        putLong(answer, GROUP_LEN + IP_LEN - 1, getPort());
        reply(out, (byte) 0, answer);
    }

    private void upload(byte[] body, OutputStream out) throws IOException {
        int head = 1 + 8 + EXT_LEN;
        if (body.length < head || readLong(body, 1) != body.length - head) {
            reply(out, EINVAL, new byte[0]);
            return;
        }
        String ext = readString(body, 1 + 8, EXT_LEN);
        byte[] content = new byte[body.length - head];
        System.arraycopy(body, head, content, 0, content.length);

        CRC32 crc = new CRC32();
        crc.update(content);
        int crc32 = (int) crc.getValue();
        int createTime = (int) (System.currentTimeMillis() / 1000);
        StoredFile file = new StoredFile(content, createTime, crc32);

        String name;
        synchronized (files) {
            do {
                name = newFileName(ext, content.length, createTime, crc32);
            } while (files.containsKey(name));
            files.put(name, file);
        }

        byte[] nameBytes = name.getBytes(CHARSET);
        byte[] answer = new byte[GROUP_LEN + nameBytes.length];
        putString(answer, 0, GROUP_LEN, GROUP_NAME);
        System.arraycopy(nameBytes, 0, answer, GROUP_LEN, nameBytes.length);
        reply(out, (byte) 0, answer);
    }

    private String newFileName(String ext, long size, int createTime, int crc32) {
        byte[] info = new byte[20];
        byte[] ip = {127, 0, 0, 1};
        System.arraycopy(ip, 0, info, 0, 4);
        putInt(info, 4, createTime);
        long maskedSize = size;
        if ((size >>> 32) == 0) {
            maskedSize = Long.MIN_VALUE | ((random.nextLong() & RANDOM_SIZE_BITS)) | size;
        }
        putLong(info, 8, maskedSize);
        putInt(info, 16, crc32);
        String encoded = Base64.getUrlEncoder().withoutPadding().encodeToString(info);

        StringBuilder suffix = new StringBuilder();
        int padLen = ext.isEmpty() ? EXT_LEN + 1 : EXT_LEN - ext.length();
        for (int i = 0; i < padLen; i++) {
            suffix.append((char) ('0' + random.nextInt(10)));
        }
        if (!ext.isEmpty()) {
            suffix.append('.').append(ext);
        }
        return FILE_PATH + encoded + suffix;
    }

    private void setMetadata(byte[] body, OutputStream out) throws IOException {
        int head = 8 + 8 + 1 + GROUP_LEN;
        if (body.length < head) {
            reply(out, EINVAL, new byte[0]);
            return;
        }
        long nameLen = readLong(body, 0);
        long metaLen = readLong(body, 8);
        byte flag = body[16];
        if (nameLen <= 0 || metaLen < 0 || head + nameLen + metaLen != body.length
                || (flag != 'O' && flag != 'M')) {
            reply(out, EINVAL, new byte[0]);
            return;
        }
        if (!GROUP_NAME.equals(readString(body, 17, GROUP_LEN))) {
            reply(out, EINVAL, new byte[0]);
            return;
        }
        String name = new String(body, head, (int) nameLen, CHARSET);
        String meta = new String(body, head + (int) nameLen, (int) metaLen, CHARSET);
        StoredFile file = files.get(name);
        if (file == null) {
            reply(out, ENOENT, new byte[0]);
            return;
        }
        synchronized (file.metadata) {
            if (flag == 'O') {
                file.metadata.clear();
            }
            if (!meta.isEmpty()) {
                for (String record : meta.split(RECORD_SEPARATOR)) {
                    String[] field = record.split(FIELD_SEPARATOR, 2);
                    file.metadata.put(field[0], field.length == 2 ? field[1] : "");
                }
            }
        }
        reply(out, (byte) 0, new byte[0]);
    }

    private void getMetadata(byte[] body, OutputStream out) throws IOException {
        StoredFile file = findFile(body, 0, out);
        if (file == null) {
            return;
        }
        StringBuilder meta = new StringBuilder();
        synchronized (file.metadata) {
            for (Map.Entry<String, String> entry : file.metadata.entrySet()) {
                if (meta.length() > 0) {
                    meta.append(RECORD_SEPARATOR);
                }
                meta.append(entry.getKey()).append(FIELD_SEPARATOR).append(entry.getValue());
            }
        }
        reply(out, (byte) 0, meta.toString().getBytes(CHARSET));
    }

    private void download(byte[] body, OutputStream out) throws IOException {
        if (body.length <= 16 + GROUP_LEN) {
            reply(out, EINVAL, new byte[0]);
            return;
        }
        long offset = readLong(body, 0);
        long count = readLong(body, 8);
        StoredFile file = findFile(body, 16, out);
        if (file == null) {
            return;
        }
        long size = file.content.length;
        if (offset < 0 || count < 0 || offset > size) {
            reply(out, EINVAL, new byte[0]);
            return;
        }
        if (count == 0 || offset + count > size) {
            count = size - offset;
        }
        byte[] answer = new byte[(int) count];
        System.arraycopy(file.content, (int) offset, answer, 0, answer.length);
        reply(out, (byte) 0, answer);
    }

    private void queryFileInfo(byte[] body, OutputStream out) throws IOException {
        StoredFile file = findFile(body, 0, out);
        if (file == null) {
            return;
        }
        byte[] answer = new byte[8 + 8 + 8 + IP_LEN];
        putLong(answer, 0, file.content.length);
        putLong(answer, 8, file.createTime);
        putLong(answer, 16, file.crc32 & 0xFFFFFFFFL);
        putString(answer, 24, IP_LEN, HOST);
        reply(out, (byte) 0, answer);
    }

    private void delete(byte[] body, OutputStream out) throws IOException {
        if (body.length <= GROUP_LEN) {
            reply(out, EINVAL, new byte[0]);
            return;
        }
        if (!GROUP_NAME.equals(readString(body, 0, GROUP_LEN))) {
            reply(out, EINVAL, new byte[0]);
            return;
        }
        String name = new String(body, GROUP_LEN, body.length - GROUP_LEN, CHARSET);
        reply(out, files.remove(name) != null ? (byte) 0 : ENOENT, new byte[0]);
    }

    /**
     * Reads "group(16) filename" at offset; answers EINVAL (bad group or body) or ENOENT (no such
     * file) itself and returns null in those cases.
     */
    private StoredFile findFile(byte[] body, int offset, OutputStream out) throws IOException {
        if (body.length <= offset + GROUP_LEN
                || !GROUP_NAME.equals(readString(body, offset, GROUP_LEN))) {
            reply(out, EINVAL, new byte[0]);
            return null;
        }
        String name = new String(body, offset + GROUP_LEN, body.length - offset - GROUP_LEN, CHARSET);
        StoredFile file = files.get(name);
        if (file == null) {
            reply(out, ENOENT, new byte[0]);
        }
        return file;
    }

    /** Header and body go out in one write: the client reads the 10-byte header with one read. */
    private static void reply(OutputStream out, byte status, byte[] body) throws IOException {
        byte[] packet = new byte[10 + body.length];
        putLong(packet, 0, body.length);
        packet[8] = CMD_RESP;
        packet[9] = status;
        System.arraycopy(body, 0, packet, 10, body.length);
        out.write(packet);
        out.flush();
    }

    private static long readLong(byte[] buf, int offset) {
        long value = 0;
        for (int i = 0; i < 8; i++) {
            value = (value << 8) | (buf[offset + i] & 0xFF);
        }
        return value;
    }

    private static void putLong(byte[] buf, int offset, long value) {
        for (int i = 7; i >= 0; i--) {
            buf[offset + i] = (byte) value;
            value >>>= 8;
        }
    }

    private static void putInt(byte[] buf, int offset, int value) {
        for (int i = 3; i >= 0; i--) {
            buf[offset + i] = (byte) value;
            value >>>= 8;
        }
    }

    /** A fixed-width field, zero padded; the text ends at the first zero byte. */
    private static String readString(byte[] buf, int offset, int len) {
        int end = offset;
        while (end < offset + len && buf[end] != 0) {
            end++;
        }
        return new String(buf, offset, end - offset, CHARSET);
    }

    private static void putString(byte[] buf, int offset, int len, String value) {
        byte[] bytes = value.getBytes(CHARSET);
        System.arraycopy(bytes, 0, buf, offset, Math.min(len, bytes.length));
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
