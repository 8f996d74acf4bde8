/*
 * Stand-in for the outside social-sharing SDK interface cn.sharesdk.framework.PlatformActionListener,
 * which cannot be had here: the outcome of an action (here a share) on a platform.
 */
package cn.sharesdk.framework;

import java.util.HashMap;

public interface PlatformActionListener {

    void onComplete(Platform platform, int action, HashMap<String, Object> result);

    void onError(Platform platform, int action, Throwable throwable);

    void onCancel(Platform platform, int action);
}
