/*
 * Stand-in for the outside social-sharing SDK interface
 * cn.sharesdk.onekeyshare.ShareContentCustomizeCallback, which cannot be had here: lets the app fill
 * the share parameters for the platform being shared to.
 */
package cn.sharesdk.onekeyshare;

import cn.sharesdk.framework.Platform;

public interface ShareContentCustomizeCallback {

    void onShare(Platform platform, Platform.ShareParams paramsToShare);
}
