/*
 * Stand-in for the outside social-sharing SDK class cn.sharesdk.framework.Platform, which cannot be
 * had here (the sharing platforms are outside services): a named platform and the parameters of one
 * share, with the members the app calls.
 */
package cn.sharesdk.framework;

import java.util.HashMap;

public class Platform {

    /** Share type: a web page (title, text, image and link). */
    public static final int SHARE_WEBPAGE = 1;
    /** Action code reported to PlatformActionListener for a share. */
    public static final int ACTION_SHARE = 1;

    private final String name;

    public Platform(String name) {
        this.name = name;
    }

    /** The platform's name, e.g. "Wechat", "WechatMoments", "QQ", "QZone". */
    public String getName() {
        return name;
    }

    /** What one share sends; each setter fills the entry of the same name. */
    public static class ShareParams {

        private final HashMap<String, Object> params = new HashMap<>();

        public void setTitle(String title) {
            params.put("title", title);
        }

        public void setText(String text) {
            params.put("text", text);
        }

        public void setUrl(String url) {
            params.put("url", url);
        }

        public void setTitleUrl(String titleUrl) {
            params.put("titleUrl", titleUrl);
        }

        public void setImageUrl(String imageUrl) {
            params.put("imageUrl", imageUrl);
        }

        public void setSite(String site) {
            params.put("site", site);
        }

        public void setSiteUrl(String siteUrl) {
            params.put("siteUrl", siteUrl);
        }

        public void setShareType(int shareType) {
            params.put("shareType", shareType);
        }

        /** A copy of the entries set so far. */
        public HashMap<String, Object> toMap() {
            return new HashMap<>(params);
        }
    }
}
