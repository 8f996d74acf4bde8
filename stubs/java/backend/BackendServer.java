/*
 * Stand-in (stubs/) for the servers the app talks to, which cannot be had here: the central unit list
 * server (commparaconf/querycommparaconflist), each unit's server (registration, login, passwords and their SMS codes,
 * grading sheets and submitted scores, titles, configuration lists, the web pages, documents and videos),
 * the update server (app-configure/futuredoctor/getlatestversion and the APK it names), the upload server
 * (conf param8, multipart field "file") and the WeChat API sign-in service (sns/oauth2/access_token,
 * sns/userinfo, reached through the "WeChatURL" setting).
 *
 * One HTTP server on 127.0.0.1. All answers are computed from the request, the data file
 * (stubs/backend-data.json) and the state kept while running (passwords, SMS codes, sessions, scores,
 * uploads, WeChat tokens). The "SMS" a reset request would send is a line on System.out.
 *
 * Shell:  java -cp <classes>:<gson.jar> backend.BackendServer [port=8090] [data file]
 * Tests:  BackendServer server = BackendServer.start(0); ... server.getBaseUrl() ... server.stop();
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackendServer {

    // ---- error codes of the envelope commands ----
    public static final String OK = "0";
    /** usr/changepassword: the old password is wrong (the app shows "原始密码错误"). */
    public static final String ERR_OLD_PASSWORD = "1";
    /** The account has no right to use the app. */
    public static final String ERR_NO_RIGHT = "61";
    /** usr/login: unknown account or wrong password. */
    public static final String ERR_LOGIN = "2701";
    /** usr/register: the number (login name) is already taken. */
    public static final String ERR_ACCOUNT_TAKEN = "2702";
    /** Unknown account (reset request, reset, change password). */
    public static final String ERR_NO_ACCOUNT = "2710";
    /** usr/resetpassword: no code sent, wrong code or code expired. */
    public static final String ERR_CODE = "2720";
    /** Login: the password must be changed first; new password breaks the rule or equals the old one. */
    public static final String ERR_MUST_CHANGE = "2734";
    /** Unknown score sheet. */
    public static final String ERR_NO_SHEET = "3001";
    /** A score item is not on the sheet, repeated, or its score is not a number within 0..item score. */
    public static final String ERR_SCORE_ITEM = "3002";
    /** getlatestversion: no version for the requested systemtype. */
    public static final String ERR_NO_VERSION = "3101";
    /** The body is not {"1":{...}}. */
    public static final String ERR_BAD_REQUEST = "9001";
    /** A required field is missing or malformed. */
    public static final String ERR_FIELD = "9002";
    /** Unknown command. */
    public static final String ERR_UNKNOWN_COMMAND = "9004";

    private static final String DEFAULT_DATA = "stubs/backend-data.json";
    private static final String TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";
    private static final long SMS_CODE_LIFETIME_MS = 5 * 60 * 1000L;
    private static final long WECHAT_TOKEN_LIFETIME_S = 7200;

    /** Request path or command name → the command name the app sends (and gets echoed back). */
    private static final Map<String, String> COMMANDS = new HashMap<String, String>();

    static {
        String[][] aliases = {
                {"commparaconf/querycommparaconflist", "commparaconf/querycommparaconflist"},
                {"usr/login", "usr/login"},
                {"usr/register", "usr/register"},
                {"misrobot-service/user/checkuserisexist", "user/checkuserisexist"},
                {"user/checkuserisexist", "user/checkuserisexist"},
                {"usr/resetpasswordrequest", "usr/resetpasswordrequest"},
                {"usr/resetpassword", "usr/resetpassword"},
                {"usr/changepassword", "usr/changepassword"},
                {"misrobot-service/grade/getgradeitemlist", "grade/getgradeitemlist"},
                {"grade/getgradeitemlist", "grade/getgradeitemlist"},
                {"misrobot-service/grade/submitckscore", "grade/submitckscore"},
                {"grade/submitckscore", "grade/submitckscore"},
                {"hr/titlelist", "hr/titlelist"},
                {"conf/queryconflist", "conf/queryconflist"},
                {"app-configure/futuredoctor/getlatestversion", "futuredoctor/getlatestversion"},
                {"futuredoctor/getlatestversion", "futuredoctor/getlatestversion"},
        };
        for (String[] a : aliases) {
            COMMANDS.put(a[0], a[1]);
        }
    }

    /** A file received by the upload URL. */
    public static class UploadedFile {
        /** File name as sent in the multipart part (reply field "fullname"). */
        public final String fullname;
        /** Path on this server (reply field "uri"). */
        public final String uri;
        /** Absolute URL that fetches the file back by GET (reply field "url"). */
        public final String url;
        public final String contentType;
        public final byte[] data;

        UploadedFile(String fullname, String uri, String url, String contentType, byte[] data) {
            this.fullname = fullname;
            this.uri = uri;
            this.url = url;
            this.contentType = contentType;
            this.data = data;
        }
    }

    private static class SmsCode {
        final String code;
        final long expires;

        SmsCode(String code, long expires) {
            this.code = code;
            this.expires = expires;
        }
    }

    private static class WeChatToken {
        final JsonObject user;
        final long expires;

        WeChatToken(JsonObject user, long expires) {
            this.user = user;
            this.expires = expires;
        }
    }

    private final Gson mGson = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    private final SecureRandom mRandom = new SecureRandom();
    private final JsonObject mData;
    private HttpServer mServer;
    private ExecutorService mExecutor;
    private String mBaseUrl;
    private int mPort;

    // ---- running state ----
    private final Map<String, SmsCode> mSmsCodes = new HashMap<String, SmsCode>();   // accountname → code
    private final Map<String, String> mSessions = new HashMap<String, String>();     // sessionid → accountname
    private final List<JsonObject> mScores = new ArrayList<JsonObject>();
    private final Map<String, UploadedFile> mUploads = new LinkedHashMap<String, UploadedFile>(); // uri → file
    private final Map<String, WeChatToken> mWeChatTokens = new HashMap<String, WeChatToken>();

    private BackendServer(JsonObject data) {
        mData = data;
    }

    // =====================================================================================
    // Start / stop
    // =====================================================================================

    /** Starts on 127.0.0.1:port (0 = a free port) with the default data file. */
    public static BackendServer start(int port) {
        return start(port, null);
    }

    /** Starts on 127.0.0.1:port (0 = a free port) with the given data file (null = default). */
    public static BackendServer start(int port, String dataFile) {
        BackendServer backend = new BackendServer(loadData(dataFile));
        try {
            backend.mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new IllegalStateException("backend: cannot listen on port " + port, e);
        }
        backend.mPort = backend.mServer.getAddress().getPort();
        backend.mBaseUrl = "http://127.0.0.1:" + backend.mPort + "/";
        backend.mServer.createContext("/", backend::handle);
        backend.mExecutor = Executors.newCachedThreadPool();
        backend.mServer.setExecutor(backend.mExecutor);
        backend.mServer.start();
        System.out.println("[backend] listening on " + backend.mBaseUrl);
        return backend;
    }

    public int getPort() {
        return mPort;
    }

    public String getBaseUrl() {
        return mBaseUrl;
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
        System.out.println("[backend] stopped " + mBaseUrl);
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        start(port, args.length > 1 ? args[1] : null);
    }

    /**
     * The data file: the given path; else stubs/backend-data.json relative to the working directory, or
     * beside/above the directory this class was loaded from; else a class path resource of that name.
     */
    private static JsonObject loadData(String path) {
        try {
            if (path != null) {
                return parseData(new FileInputStream(path), path);
            }
            List<File> candidates = new ArrayList<File>();
            candidates.add(new File(DEFAULT_DATA));
            candidates.add(new File("backend-data.json"));
            try {
                URL code = BackendServer.class.getProtectionDomain().getCodeSource().getLocation();
                for (File dir = new File(code.toURI()); dir != null; dir = dir.getParentFile()) {
                    candidates.add(new File(dir, DEFAULT_DATA));
                    candidates.add(new File(dir, "backend-data.json"));
                }
            } catch (URISyntaxException | RuntimeException ignored) {
                // no code source directory: only the working directory and the class path are tried
            }
            for (File f : candidates) {
                if (f.isFile()) {
                    return parseData(new FileInputStream(f), f.getPath());
                }
            }
            for (String res : new String[]{"/backend-data.json", "/" + DEFAULT_DATA}) {
                InputStream in = BackendServer.class.getResourceAsStream(res);
                if (in != null) {
                    return parseData(in, res);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("backend: cannot read data file", e);
        }
        throw new IllegalStateException("backend: data file " + DEFAULT_DATA + " not found");
    }

    private static JsonObject parseData(InputStream in, String name) throws IOException {
        try {
            return new JsonParser().parse(new String(readAll(in), StandardCharsets.UTF_8)).getAsJsonObject();
        } finally {
            in.close();
            System.out.println("[backend] data " + name);
        }
    }

    // =====================================================================================
    // Read-back for tests
    // =====================================================================================

    /** The last SMS code sent to an account (accountname or mobile), or null. */
    public synchronized String getLastSmsCode(String account) {
        JsonObject a = findAccount(account);
        SmsCode c = a == null ? null : mSmsCodes.get(str(a, "accountname"));
        return c == null ? null : c.code;
    }

    /** The score submissions received by grade/submitckscore and stored, in order (copies of the request objects). */
    public synchronized List<JsonObject> getSubmittedScores() {
        List<JsonObject> copy = new ArrayList<JsonObject>();
        for (JsonObject o : mScores) {
            copy.add(o.deepCopy());
        }
        return copy;
    }

    /** The files received by the upload URL, in order. */
    public synchronized List<UploadedFile> getUploadedFiles() {
        return new ArrayList<UploadedFile>(mUploads.values());
    }

    /** The current password of an account (accountname or mobile), or null for an unknown account. */
    public synchronized String getPassword(String account) {
        JsonObject a = findAccount(account);
        return a == null ? null : str(a, "password");
    }

    /** A copy of an account (accountname or mobile) with every field kept for it, or null. */
    public synchronized JsonObject getAccount(String account) {
        JsonObject a = findAccount(account);
        return a == null ? null : a.deepCopy();
    }

    // =====================================================================================
    // HTTP
    // =====================================================================================

    private void handle(HttpExchange ex) {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        try {
            byte[] body = readAll(ex.getRequestBody());
            if ("POST".equalsIgnoreCase(method) && "upload".equals(path)) {
                handleUpload(ex, body);
            } else if ("POST".equalsIgnoreCase(method)) {
                handleEnvelope(ex, path, body);
            } else if ("GET".equalsIgnoreCase(method)) {
                handleGet(ex, path);
            } else {
                send(ex, 405, "text/plain; charset=utf-8", ("method " + method + " not allowed").getBytes(StandardCharsets.UTF_8));
            }
        } catch (Throwable t) {
            t.printStackTrace();
            try {
                send(ex, 500, "text/plain; charset=utf-8", String.valueOf(t).getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
                // the client went away
            }
        } finally {
            ex.close();
        }
    }

    private void handleEnvelope(HttpExchange ex, String path, byte[] body) throws IOException {
        JsonObject req = null;
        try {
            JsonElement root = new JsonParser().parse(new String(body, StandardCharsets.UTF_8));
            if (root.isJsonObject() && root.getAsJsonObject().get("1") != null
                    && root.getAsJsonObject().get("1").isJsonObject()) {
                req = root.getAsJsonObject().getAsJsonObject("1");
            }
        } catch (RuntimeException ignored) {
            // not JSON: answered as a bad request below
        }
        String sentCommand = req == null ? null : str(req, "command");
        String command = COMMANDS.get(path);
        if (command == null && sentCommand != null) {
            command = COMMANDS.get(sentCommand);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("command", sentCommand != null ? sentCommand : (command != null ? command : path));
        reply.addProperty("errcode", OK);
        reply.addProperty("errdesc", "");
        if (req == null) {
            fail(reply, ERR_BAD_REQUEST, "请求格式错误，应为 {\"1\":{\"command\":...}}");
        } else if (command == null) {
            fail(reply, ERR_UNKNOWN_COMMAND, "未知命令：" + (sentCommand != null ? sentCommand : path));
        } else {
            synchronized (this) {
                dispatch(command, req, reply);
            }
        }
        JsonObject envelope = new JsonObject();
        envelope.add("1", reply);
        System.out.println("[backend] POST /" + path + " -> " + str(reply, "errcode")
                + (str(reply, "errdesc").isEmpty() ? "" : " " + str(reply, "errdesc")));
        sendJson(ex, envelope);
    }

    private void dispatch(String command, JsonObject req, JsonObject reply) {
        switch (command) {
            case "commparaconf/querycommparaconflist":
                queryUnits(req, reply);
                break;
            case "usr/login":
                login(req, reply);
                break;
            case "usr/register":
                register(req, reply);
                break;
            case "user/checkuserisexist":
                checkUserIsExist(req, reply);
                break;
            case "usr/resetpasswordrequest":
                resetPasswordRequest(req, reply);
                break;
            case "usr/resetpassword":
                resetPassword(req, reply);
                break;
            case "usr/changepassword":
                changePassword(req, reply);
                break;
            case "grade/getgradeitemlist":
                gradeItemList(req, reply);
                break;
            case "grade/submitckscore":
                submitScore(req, reply);
                break;
            case "hr/titlelist":
                reply.add("levellist", fill(mData.getAsJsonArray("titles")));
                break;
            case "conf/queryconflist":
                queryConf(req, reply);
                break;
            case "futuredoctor/getlatestversion":
                latestVersion(req, reply);
                break;
            default:
                fail(reply, ERR_UNKNOWN_COMMAND, "未知命令：" + command);
        }
    }

    // =====================================================================================
    // Commands
    // =====================================================================================

    /** Central list: units whose paramcode matches; paramvalue "" → all, else that unit only. */
    private void queryUnits(JsonObject req, JsonObject reply) {
        String paramcode = str(req, "paramcode");
        String paramvalue = str(req, "paramvalue");
        JsonArray list = new JsonArray();
        for (JsonElement e : mData.getAsJsonArray("units")) {
            JsonObject unit = e.getAsJsonObject();
            if (!paramcode.isEmpty() && !paramcode.equals(str(unit, "paramcode"))) {
                continue;
            }
            if (!paramvalue.isEmpty() && !paramvalue.equals(str(unit, "paramvalue"))) {
                continue;
            }
            list.add(fill(unit));
        }
        reply.add("commparaconflist", list);
    }

    private void login(JsonObject req, JsonObject reply) {
        String name = str(req, "accountname");
        String password = str(req, "password");
        if (name.isEmpty() || password.isEmpty()) {
            fail(reply, ERR_FIELD, "用户名和密码不能为空");
            return;
        }
        JsonObject account = findAccount(name);
        if (account == null || !password.equals(str(account, "password"))) {
            fail(reply, ERR_LOGIN, "用户名或密码错误");
            return;
        }
        if (!bool(account, "appright")) {
            fail(reply, ERR_NO_RIGHT, "该账号无权限登录");
            return;
        }
        if (bool(account, "mustchange")) {
            fail(reply, ERR_MUST_CHANGE, "首次登录请修改初始密码");
            return;
        }
        if ("1".equals(str(req, "validpasswordrule")) && !meetsRule(password)) {
            fail(reply, ERR_MUST_CHANGE, "密码不符合规则（6-20位，须同时包含字母和数字），请修改密码");
            return;
        }
        String sessionId = randomHex(16);
        mSessions.put(sessionId, str(account, "accountname"));
        reply.addProperty("userid", str(account, "userid"));
        reply.addProperty("sessionid", sessionId);
        reply.addProperty("name", str(account, "name"));
        reply.addProperty("currenttime", now());
    }

    /**
     * A teacher's or student's self-registration in the unit named by paramvalue: the number becomes the
     * login name; every field sent is kept on the account.
     */
    private void register(JsonObject req, JsonObject reply) {
        String type = str(req, "usertype");
        List<String> required = new ArrayList<String>();
        for (String f : new String[]{"paramvalue", "usertype", "name", "number", "mobile", "password", "sex"}) {
            required.add(f);
        }
        if ("student".equals(type)) {
            required.add("class");
        }
        for (String f : required) {
            if (str(req, f).isEmpty()) {
                fail(reply, ERR_FIELD, "缺少字段：" + f);
                return;
            }
        }
        if (!"teacher".equals(type) && !"student".equals(type)) {
            fail(reply, ERR_FIELD, "usertype 应为 teacher 或 student：" + type);
            return;
        }
        boolean unitFound = false;
        for (JsonElement e : mData.getAsJsonArray("units")) {
            unitFound |= str(req, "paramvalue").equals(str(e.getAsJsonObject(), "paramvalue"));
        }
        if (!unitFound) {
            fail(reply, ERR_FIELD, "单位不存在：" + str(req, "paramvalue"));
            return;
        }
        if (findAccount(str(req, "number")) != null) {
            fail(reply, ERR_ACCOUNT_TAKEN, "该工号/学号已注册：" + str(req, "number"));
            return;
        }
        JsonObject account = req.deepCopy();
        account.remove("command");
        account.addProperty("accountname", str(req, "number"));
        account.addProperty("userid", String.valueOf(9000 + mData.getAsJsonArray("accounts").size()));
        account.addProperty("appright", true);
        account.addProperty("mustchange", false);
        mData.getAsJsonArray("accounts").add(account);
        reply.addProperty("userid", str(account, "userid"));
    }

    private void checkUserIsExist(JsonObject req, JsonObject reply) {
        String mobile = str(req, "mobile");
        if (mobile.isEmpty()) {
            fail(reply, ERR_FIELD, "手机号不能为空");
            return;
        }
        boolean exists = false;
        for (JsonElement e : mData.getAsJsonArray("accounts")) {
            exists |= mobile.equals(str(e.getAsJsonObject(), "mobile"));
        }
        reply.addProperty("isexist", exists);
    }

    /** Makes a 6-digit code for the account (given by mobile or accountname) and "sends" it. */
    private void resetPasswordRequest(JsonObject req, JsonObject reply) {
        String name = str(req, "accountname");
        JsonObject account = findAccount(name);
        if (account == null) {
            fail(reply, ERR_NO_ACCOUNT, "账号不存在");
            return;
        }
        if (!bool(account, "appright")) {
            fail(reply, ERR_NO_RIGHT, "该账号无权限登录");
            return;
        }
        String code = String.format("%06d", mRandom.nextInt(1000000));
        mSmsCodes.put(str(account, "accountname"), new SmsCode(code, System.currentTimeMillis() + SMS_CODE_LIFETIME_MS));
        System.out.println("[SMS] to " + str(account, "mobile") + " (" + str(account, "accountname") + "): 验证码 "
                + code + "，用于重置密码，" + (SMS_CODE_LIFETIME_MS / 60000) + "分钟内有效。");
    }

    /** accountname + code (from the SMS) + newpassword. */
    private void resetPassword(JsonObject req, JsonObject reply) {
        JsonObject account = findAccount(str(req, "accountname"));
        if (account == null) {
            fail(reply, ERR_NO_ACCOUNT, "账号不存在");
            return;
        }
        String newPassword = str(req, "newpassword");
        if (newPassword.isEmpty()) {
            fail(reply, ERR_FIELD, "新密码不能为空");
            return;
        }
        String key = str(account, "accountname");
        SmsCode sent = mSmsCodes.get(key);
        if (sent == null || !sent.code.equals(str(req, "code"))) {
            fail(reply, ERR_CODE, "验证码错误");
            return;
        }
        if (System.currentTimeMillis() > sent.expires) {
            mSmsCodes.remove(key);
            fail(reply, ERR_CODE, "验证码已过期，请重新获取");
            return;
        }
        if (!meetsRule(newPassword)) {
            fail(reply, ERR_MUST_CHANGE, "新密码不符合规则：6-20位，须同时包含字母和数字");
            return;
        }
        mSmsCodes.remove(key);
        account.addProperty("password", newPassword);
        account.addProperty("mustchange", false);
    }

    private void changePassword(JsonObject req, JsonObject reply) {
        JsonObject account = findAccount(str(req, "accountname"));
        if (account == null) {
            fail(reply, ERR_NO_ACCOUNT, "账号不存在");
            return;
        }
        String oldPassword = str(req, "oldpassword");
        String newPassword = str(req, "newpassword");
        if (!oldPassword.equals(str(account, "password"))) {
            fail(reply, ERR_OLD_PASSWORD, "原密码错误");
            return;
        }
        if (!meetsRule(newPassword)) {
            fail(reply, ERR_MUST_CHANGE, "新密码不符合规则：6-20位，须同时包含字母和数字");
            return;
        }
        if (newPassword.equals(oldPassword)) {
            fail(reply, ERR_MUST_CHANGE, "新密码不能与原密码相同");
            return;
        }
        account.addProperty("password", newPassword);
        account.addProperty("mustchange", false);
    }

    private void gradeItemList(JsonObject req, JsonObject reply) {
        String code = str(req, "scoresheetcode");
        if (code.isEmpty()) {
            fail(reply, ERR_FIELD, "评分表编号不能为空");
            return;
        }
        JsonObject sheet = findSheet(code);
        if (sheet == null) {
            fail(reply, ERR_NO_SHEET, "评分表不存在：" + code);
            return;
        }
        reply.addProperty("scoresheetcode", code);
        reply.addProperty("operatetime", now());
        reply.add("queryresult", fill(sheet.getAsJsonArray("items")));
    }

    private void submitScore(JsonObject req, JsonObject reply) {
        String status = str(req, "status");
        List<String> required = new ArrayList<String>();
        for (String f : new String[]{"uniqueid", "scoresheetcode", "totalscore", "begintime", "endtime", "status"}) {
            required.add(f);
        }
        if ("1".equals(status)) {
            // exam grading names the examinee and the exam
            required.add("examineeid");
            required.add("examid");
        }
        for (String f : required) {
            if (str(req, f).isEmpty()) {
                fail(reply, ERR_FIELD, "缺少字段：" + f);
                return;
            }
        }
        if (!"1".equals(status) && !"2".equals(status)) {
            fail(reply, ERR_FIELD, "status 应为 1（考试）或 2（课程）");
            return;
        }
        if (number(str(req, "totalscore")) == null) {
            fail(reply, ERR_FIELD, "totalscore 不是数字：" + str(req, "totalscore"));
            return;
        }
        for (String f : new String[]{"begintime", "endtime"}) {
            if (time(str(req, f)) == null) {
                fail(reply, ERR_FIELD, f + " 应为 " + TIME_PATTERN + "：" + str(req, f));
                return;
            }
        }
        JsonObject sheet = findSheet(str(req, "scoresheetcode"));
        if (sheet == null) {
            fail(reply, ERR_NO_SHEET, "评分表不存在：" + str(req, "scoresheetcode"));
            return;
        }
        JsonElement items = req.get("scoreitems");
        if (items == null || !items.isJsonArray() || items.getAsJsonArray().size() == 0) {
            fail(reply, ERR_FIELD, "缺少评分项 scoreitems");
            return;
        }
        Map<String, Double> fullScores = new HashMap<String, Double>();
        for (JsonElement e : sheet.getAsJsonArray("items")) {
            fullScores.put(str(e.getAsJsonObject(), "itemno"), e.getAsJsonObject().get("subitemscore").getAsDouble());
        }
        Set<String> seen = new HashSet<String>();
        for (JsonElement e : items.getAsJsonArray()) {
            if (!e.isJsonObject()) {
                fail(reply, ERR_SCORE_ITEM, "评分项格式错误：" + e);
                return;
            }
            String itemno = str(e.getAsJsonObject(), "itemno");
            String score = str(e.getAsJsonObject(), "score");
            Double full = fullScores.get(itemno);
            if (full == null) {
                fail(reply, ERR_SCORE_ITEM, "评分项不属于该评分表：" + itemno);
                return;
            }
            if (!seen.add(itemno)) {
                fail(reply, ERR_SCORE_ITEM, "评分项重复：" + itemno);
                return;
            }
            Double value = number(score);
            if (value == null || value < 0 || value > full + 1e-6) {
                fail(reply, ERR_SCORE_ITEM, "评分项 " + itemno + " 的分数应在 0 到 " + full + " 之间：" + score);
                return;
            }
        }
        mScores.add(req.deepCopy());
        String scoreId = String.format("SC%06d", mScores.size());
        reply.addProperty("scoreid", scoreId);
        System.out.println("[backend] stored score " + scoreId + " sheet " + str(req, "scoresheetcode")
                + " total " + str(req, "totalscore"));
    }

    /** Configuration entries filtered by key, name and idorname (confid or name contains), paged by pagenum/perpagenum. */
    private void queryConf(JsonObject req, JsonObject reply) {
        String key = str(req, "key");
        String name = str(req, "name");
        String idOrName = str(req, "idorname");
        List<JsonObject> found = new ArrayList<JsonObject>();
        for (JsonElement e : mData.getAsJsonArray("conf")) {
            JsonObject c = e.getAsJsonObject();
            if (!key.isEmpty() && !key.equals(str(c, "key"))) {
                continue;
            }
            if (!name.isEmpty() && !name.equals(str(c, "name"))) {
                continue;
            }
            if (!idOrName.isEmpty() && !idOrName.equals(str(c, "confid")) && !str(c, "name").contains(idOrName)) {
                continue;
            }
            found.add(c);
        }
        Double pageNum = number(str(req, "pagenum"));
        Double perPage = number(str(req, "perpagenum"));
        int from = 0;
        int to = found.size();
        if (pageNum != null && perPage != null && pageNum >= 1 && perPage >= 1) {
            from = (int) Math.min(found.size(), (pageNum.intValue() - 1) * (long) perPage.intValue());
            to = (int) Math.min(found.size(), from + (long) perPage.intValue());
        }
        JsonArray list = new JsonArray();
        for (JsonObject c : found.subList(from, to)) {
            list.add(fill(c));
        }
        reply.addProperty("totalcount", found.size());
        reply.add("conflist", list);
    }

    /** The version of the requested systemtype (default 0 = Android) with the latest createtime. */
    private void latestVersion(JsonObject req, JsonObject reply) {
        String systemType = str(req, "systemtype");
        if (systemType.isEmpty()) {
            systemType = "0";
        }
        JsonObject latest = null;
        for (JsonElement e : mData.getAsJsonArray("versions")) {
            JsonObject v = e.getAsJsonObject();
            if (systemType.equals(str(v, "systemtype"))
                    && (latest == null || v.get("createtime").getAsLong() > latest.get("createtime").getAsLong())) {
                latest = v;
            }
        }
        if (latest == null) {
            fail(reply, ERR_NO_VERSION, "没有该系统类型的版本：" + systemType);
            return;
        }
        JsonObject info = new JsonObject();
        info.addProperty("version", str(latest, "version"));
        info.addProperty("describe", str(latest, "describe"));
        info.addProperty("downloadurl", fill(latest.get("downloadurl")).getAsString());
        info.addProperty("createtime", latest.get("createtime").getAsLong());
        reply.add("versioninfo", info);
    }

    // =====================================================================================
    // Upload
    // =====================================================================================

    private void handleUpload(HttpExchange ex, byte[] body) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String boundary = null;
        if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
            for (String p : type.split(";")) {
                p = p.trim();
                if (p.toLowerCase().startsWith("boundary=")) {
                    boundary = p.substring("boundary=".length()).replace("\"", "");
                }
            }
        }
        JsonObject reply = new JsonObject();
        if (boundary == null) {
            reply.addProperty("code", "400");
            reply.addProperty("msg", "需要 multipart/form-data 请求");
            System.out.println("[backend] POST /upload -> 400 not multipart");
            sendJson(ex, reply);
            return;
        }
        UploadedFile file = null;
        synchronized (this) {
            for (Part part : parseMultipart(body, boundary)) {
                if ("file".equals(part.name) && part.filename != null) {
                    String fullname = new File(part.filename.replace('\\', '/')).getName();
                    String dir = "uploads/" + randomHex(8) + "/";
                    String uri = dir + fullname;
                    String url = mBaseUrl + dir + URLEncoder.encode(fullname, "UTF-8").replace("+", "%20");
                    file = new UploadedFile(fullname, uri, url,
                            part.contentType != null ? part.contentType : contentTypeOf(fullname), part.data);
                    mUploads.put(uri, file);
                    break;
                }
            }
        }
        if (file == null) {
            reply.addProperty("code", "400");
            reply.addProperty("msg", "缺少文件字段 file");
            System.out.println("[backend] POST /upload -> 400 no file");
        } else {
            JsonObject data = new JsonObject();
            data.addProperty("url", file.url);
            data.addProperty("uri", file.uri);
            data.addProperty("fullname", file.fullname);
            reply.addProperty("code", "200");
            reply.add("data", data);
            System.out.println("[backend] POST /upload -> 200 " + file.fullname + " (" + file.data.length + " bytes) at " + file.uri);
        }
        sendJson(ex, reply);
    }

    private static class Part {
        String name;
        String filename;
        String contentType;
        byte[] data;
    }

    private static List<Part> parseMultipart(byte[] body, String boundary) {
        List<Part> parts = new ArrayList<Part>();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break; // closing delimiter
            }
            start += 2; // CRLF after the delimiter
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                break;
            }
            int end = next - 2; // CRLF before the next delimiter
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd >= 0 && headerEnd <= end) {
                Part part = new Part();
                String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
                for (String line : headers.split("\r\n")) {
                    String lower = line.toLowerCase();
                    if (lower.startsWith("content-disposition:")) {
                        part.name = headerParam(line, "name");
                        part.filename = headerParam(line, "filename");
                    } else if (lower.startsWith("content-type:")) {
                        part.contentType = line.substring("content-type:".length()).trim();
                    }
                }
                int dataStart = headerEnd + 4;
                part.data = new byte[Math.max(0, end - dataStart)];
                System.arraycopy(body, dataStart, part.data, 0, part.data.length);
                parts.add(part);
            }
            pos = next;
        }
        return parts;
    }

    private static String headerParam(String header, String param) {
        for (String p : header.split(";")) {
            p = p.trim();
            if (p.startsWith(param + "=")) {
                String v = p.substring(param.length() + 1);
                if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
                    v = v.substring(1, v.length() - 1);
                }
                return v.replace("%22", "\"").replace("%0A", "\n").replace("%0D", "\r");
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // =====================================================================================
    // GET: WeChat API, uploads, pages and files
    // =====================================================================================

    private void handleGet(HttpExchange ex, String path) throws IOException {
        Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
        if ("sns/oauth2/access_token".equals(path)) {
            JsonObject reply;
            synchronized (this) {
                reply = weChatAccessToken(query);
            }
            System.out.println("[backend] GET /" + path + " -> " + (reply.has("errcode") ? reply.get("errcode") : "ok"));
            sendJson(ex, reply);
            return;
        }
        if ("sns/userinfo".equals(path)) {
            JsonObject reply;
            synchronized (this) {
                reply = weChatUserInfo(query);
            }
            System.out.println("[backend] GET /" + path + " -> " + (reply.has("errcode") ? reply.get("errcode") : "ok"));
            sendJson(ex, reply);
            return;
        }
        UploadedFile upload;
        synchronized (this) {
            upload = mUploads.get(path);
        }
        if (upload != null) {
            System.out.println("[backend] GET /" + path + " -> 200 (upload)");
            send(ex, 200, upload.contentType, upload.data);
            return;
        }
        JsonObject files = mData.getAsJsonObject("files");
        JsonElement entry = files == null ? null : files.get(path);
        if (entry == null || !entry.isJsonObject()) {
            System.out.println("[backend] GET /" + path + " -> 404");
            send(ex, 404, "text/plain; charset=utf-8", ("404 not found: /" + path).getBytes(StandardCharsets.UTF_8));
            return;
        }
        JsonObject f = entry.getAsJsonObject();
        byte[] data;
        if (f.has("base64")) {
            data = Base64.getDecoder().decode(str(f, "base64"));
        } else {
            StringBuilder text = new StringBuilder();
            if (f.has("lines")) {
                for (JsonElement line : f.getAsJsonArray("lines")) {
                    text.append(line.getAsString()).append('\n');
                }
            } else {
                text.append(str(f, "text"));
            }
            data = fill(new JsonPrimitive(text.toString())).getAsString().getBytes(StandardCharsets.UTF_8);
        }
        String type = str(f, "type");
        System.out.println("[backend] GET /" + path + " -> 200");
        send(ex, 200, type.isEmpty() ? contentTypeOf(path) : type, data);
    }

    /** Exchanges an authorization code (from the data file's WeChat users) for an access token. */
    private JsonObject weChatAccessToken(Map<String, String> q) {
        JsonObject wechat = mData.getAsJsonObject("wechat");
        if (!str(wechat, "appid").equals(q.get("appid"))) {
            return weChatError(40013, "invalid appid");
        }
        if (!str(wechat, "secret").equals(q.get("secret"))) {
            return weChatError(40125, "invalid appsecret");
        }
        if (!"authorization_code".equals(q.get("grant_type"))) {
            return weChatError(40002, "invalid grant_type");
        }
        String code = q.get("code");
        JsonObject user = null;
        for (JsonElement e : wechat.getAsJsonArray("users")) {
            if (code != null && !code.isEmpty() && code.equals(str(e.getAsJsonObject(), "code"))) {
                user = e.getAsJsonObject();
            }
        }
        if (user == null) {
            return weChatError(40029, "invalid code");
        }
        String token = randomHex(24);
        mWeChatTokens.put(token, new WeChatToken(user, System.currentTimeMillis() + WECHAT_TOKEN_LIFETIME_S * 1000));
        JsonObject reply = new JsonObject();
        reply.addProperty("access_token", token);
        reply.addProperty("expires_in", WECHAT_TOKEN_LIFETIME_S);
        // The refresh token is random and never stored, and this stub serves no
        // sns/oauth2/refresh_token, while the WeChat API exchanges a refresh token there for a new
        // access token.
        reply.addProperty("refresh_token", randomHex(24));
        reply.addProperty("openid", str(user, "openid"));
        reply.addProperty("scope", "snsapi_userinfo");
        reply.addProperty("unionid", str(user, "unionid"));
        return reply;
    }

    private JsonObject weChatUserInfo(Map<String, String> q) {
        String token = q.get("access_token");
        if (token == null || token.isEmpty()) {
            return weChatError(41001, "access_token missing");
        }
        WeChatToken t = mWeChatTokens.get(token);
        if (t == null) {
            return weChatError(40001, "invalid credential, access_token is invalid or not latest");
        }
        if (System.currentTimeMillis() > t.expires) {
            mWeChatTokens.remove(token);
            return weChatError(42001, "access_token expired");
        }
        if (!str(t.user, "openid").equals(q.get("openid"))) {
            return weChatError(40003, "invalid openid");
        }
        // The optional lang query parameter is ignored and the fields come as stored, while the
        // WeChat API returns country, province and city in the language lang asks for.
        JsonObject reply = new JsonObject();
        for (String k : new String[]{"openid", "nickname", "sex", "language", "city", "province", "country", "headimgurl"}) {
            reply.add(k, fill(t.user.get(k)));
        }
        reply.add("privilege", new JsonArray());
        reply.add("unionid", t.user.get("unionid"));
        return reply;
    }

    private static JsonObject weChatError(int code, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("errcode", code);
        o.addProperty("errmsg", msg);
        return o;
    }

    // =====================================================================================
    // Helpers
    // =====================================================================================

    private JsonObject findAccount(String nameOrMobile) {
        if (nameOrMobile == null || nameOrMobile.isEmpty()) {
            return null;
        }
        for (JsonElement e : mData.getAsJsonArray("accounts")) {
            JsonObject a = e.getAsJsonObject();
            if (nameOrMobile.equals(str(a, "accountname")) || nameOrMobile.equals(str(a, "mobile"))) {
                return a;
            }
        }
        return null;
    }

    private JsonObject findSheet(String code) {
        for (JsonElement e : mData.getAsJsonArray("scoresheets")) {
            if (code.equals(str(e.getAsJsonObject(), "scoresheetcode"))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** 6-20 characters, at least one letter and one digit. */
    private static boolean meetsRule(String password) {
        return password.length() >= 6 && password.length() <= 20
                && password.matches(".*[A-Za-z].*") && password.matches(".*[0-9].*");
    }

    /** A copy of the element with {{base}}, {{host}} and {{port}} filled in every string. */
    private JsonElement fill(JsonElement e) {
        if (e == null || e.isJsonNull()) {
            return e;
        }
        if (e.isJsonArray()) {
            JsonArray out = new JsonArray();
            for (JsonElement x : e.getAsJsonArray()) {
                out.add(fill(x));
            }
            return out;
        }
        if (e.isJsonObject()) {
            JsonObject out = new JsonObject();
            for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet()) {
                out.add(x.getKey(), fill(x.getValue()));
            }
            return out;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (!p.isString()) {
            return p;
        }
        return new JsonPrimitive(p.getAsString()
                .replace("{{base}}", mBaseUrl)
                .replace("{{host}}", "http://127.0.0.1")
                .replace("{{port}}", String.valueOf(mPort)));
    }

    private static void fail(JsonObject reply, String code, String desc) {
        reply.addProperty("errcode", code);
        reply.addProperty("errdesc", desc);
    }

    /** A field as a string ("" when missing or null; numbers and booleans as their text). */
    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        if (e == null || e.isJsonNull()) {
            return "";
        }
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static boolean bool(JsonObject o, String key) {
        return "true".equals(str(o, key));
    }

    private static Double number(String s) {
        try {
            double d = Double.parseDouble(s.trim());
            return Double.isNaN(d) || Double.isInfinite(d) ? null : d;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Date time(String s) {
        SimpleDateFormat f = new SimpleDateFormat(TIME_PATTERN);
        f.setLenient(false);
        try {
            return f.parse(s);
        } catch (ParseException e) {
            return null;
        }
    }

    private static String now() {
        return new SimpleDateFormat(TIME_PATTERN).format(new Date());
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        mRandom.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    private static Map<String, String> parseQuery(String raw) throws IOException {
        Map<String, String> q = new HashMap<String, String>();
        if (raw == null) {
            return q;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
        return q;
    }

    private static String contentTypeOf(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".html") || n.endsWith(".htm")) return "text/html; charset=utf-8";
        if (n.endsWith(".txt")) return "text/plain; charset=utf-8";
        if (n.endsWith(".js")) return "application/javascript; charset=utf-8";
        if (n.endsWith(".pdf")) return "application/pdf";
        if (n.endsWith(".mp4")) return "video/mp4";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".apk")) return "application/vnd.android.package-archive";
        return "application/octet-stream";
    }

    private void sendJson(HttpExchange ex, JsonObject body) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", mGson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
