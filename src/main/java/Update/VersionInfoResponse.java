/*
 * Data holder for the latest-version reply. Its fields are named exactly after the JSON keys and
 * are read through getters only, and the nested class carries the version string, notes, APK URL
 * and creation time.
 */
package Update;

/**
 * futuredoctor/getlatestversion 的回复：{command, errcode, errdesc, versioninfo:{version, describe, downloadurl, createtime}}
 */
public class VersionInfoResponse {
    private String command;
    private String errcode;
    private String errdesc;
    private VersionInfo versioninfo;

    public String getCommand() {
        return command;
    }

    public String getErrcode() {
        return errcode;
    }

    public VersionInfo getVersioninfo() {
        return versioninfo;
    }

    /**
     * 最新版本信息
     */
    public static class VersionInfo {
        private String version;       // 版本号（versionName）
        private String describe;      // 更新说明
        private String downloadurl;   // APK下载地址
        /**
         * A long, so a millisecond timestamp does not overflow as an int would.
         */
        private long createtime;      // 发布时间（毫秒）

        public String getVersion() {
            return version;
        }

        public String getDescribe() {
            return describe;
        }

        public String getDownloadurl() {
            return downloadurl;
        }

        public long getCreatetime() {
            return createtime;
        }
    }
}
