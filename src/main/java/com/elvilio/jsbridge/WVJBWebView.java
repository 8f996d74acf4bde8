/*
 * Runs a two-way message bridge between native code and page script. Native handlers are
 * registered by name, native calls to the page get ids starting with app_cb_, and replies from
 * either side are matched back by id. Page messages arrive on the JavaScript interface thread and
 * are reposted to the main thread. Outgoing messages are also forced onto the main thread, where
 * they are either queued or evaluated at once. The client's page-start and page-finish hooks
 * switch queueing on and off, so calls made while a page loads reach it once the bridge script is
 * in place.
 */
package com.elvilio.jsbridge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 带 JavaScript 桥的 WebView。
 *
 * 页面一侧：WVJBWebViewClient 在每个页面加载完成时注入 {@link #BRIDGE_SCRIPT}，它定义
 * window.WebViewJavascriptBridge（registerHandler / callHandler），并把消息以 JSON 字符串交给
 * 名为 {@link #INTERFACE_NAME} 的 JavaScript 接口的 {@link BridgeInterface#postMessage(String)}。
 *
 * 页面发给 App 的消息：
 *   调用 App 的处理器   {"handlerName":"GetUserInfo","data":...,"callbackId":"cb_1"}（callbackId 可无）
 *   回复 App 的调用     {"responseId":"app_cb_1","responseData":...}
 * App 通过 evaluateJavascript 执行
 *   window.WebViewJavascriptBridge._handleMessageFromApp({...});
 * 参数为 {"responseId":"cb_1","responseData":...}（回复页面的调用）或
 * {"handlerName":"goBack","data":...,"callbackId":"app_cb_1"}（调用页面的处理器）。
 * 页面脚本注入之前 App 发出的调用先排队，注入后依次送出。
 */
public class WVJBWebView extends WebView {
    private static final String TAG = "WVJBWebView";

    /** addJavascriptInterface 使用的名字 */
    public static final String INTERFACE_NAME = "WVJBInterface";

    /** App 向页面送消息时调用的页面函数 */
    public static final String PAGE_DISPATCH_FUNCTION = "window.WebViewJavascriptBridge._handleMessageFromApp";

    /** 注入页面的桥脚本 */
    public static final String BRIDGE_SCRIPT = "(function() {\n"
            + "  if (window.WebViewJavascriptBridge) { return; }\n"
            + "  var handlers = {};\n"
            + "  var callbacks = {};\n"
            + "  var uniqueId = 1;\n"
            + "  function send(message) { window." + INTERFACE_NAME + ".postMessage(JSON.stringify(message)); }\n"
            + "  window.WebViewJavascriptBridge = {\n"
            + "    registerHandler: function(name, handler) { handlers[name] = handler; },\n"
            + "    callHandler: function(name, data, callback) {\n"
            + "      if (typeof data === 'function') { callback = data; data = null; }\n"
            + "      var message = { handlerName: name, data: data === undefined ? null : data };\n"
            + "      if (callback) { var id = 'cb_' + (uniqueId++) + '_' + new Date().getTime(); callbacks[id] = callback; message.callbackId = id; }\n"
            + "      send(message);\n"
            + "    },\n"
            + "    _handleMessageFromApp: function(message) {\n"
            + "      if (message.responseId) {\n"
            + "        var callback = callbacks[message.responseId];\n"
            + "        if (callback) { delete callbacks[message.responseId]; callback(message.responseData); }\n"
            + "        return;\n"
            + "      }\n"
            + "      var responseCallback = function() {};\n"
            + "      if (message.callbackId) {\n"
            + "        var callbackId = message.callbackId;\n"
            + "        responseCallback = function(responseData) { send({ responseId: callbackId, responseData: responseData === undefined ? null : responseData }); };\n"
            + "      }\n"
            + "      var handler = handlers[message.handlerName];\n"
            + "      if (handler) { handler(message.data, responseCallback); }\n"
            + "      else { console.log('WebViewJavascriptBridge: no handler for ' + message.handlerName); }\n"
            + "    }\n"
            + "  };\n"
            + "  var readyCallbacks = window.WVJBCallbacks;\n"
            + "  delete window.WVJBCallbacks;\n"
            + "  if (readyCallbacks) { for (var i = 0; i < readyCallbacks.length; i++) { readyCallbacks[i](window.WebViewJavascriptBridge); } }\n"
            + "  var readyEvent = document.createEvent('Events');\n"
            + "  readyEvent.initEvent('WebViewJavascriptBridgeReady', false, false);\n"
            + "  readyEvent.bridge = window.WebViewJavascriptBridge;\n"
            + "  document.dispatchEvent(readyEvent);\n"
            + "})();";

    /** 页面调用 App 时的处理器 */
    public interface WVJBHandler {
        /**
         * Runs on the main thread with the page's data converted by fromJson; calling the callback
         * sends a reply only if the page supplied a callbackId.
         */
        void request(Object data, WVJBResponseCallback callback);
    }

    /** 回复：App 回复页面，或接收页面对 App 调用的回复 */
    public interface WVJBResponseCallback {
        void callback(Object data);
    }

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Handler names are unique keys, so registering the same name again replaces the earlier
     * handler.
     */
    private final Map<String, WVJBHandler> mMessageHandlers = new HashMap<>();
    /**
     * Pending native calls keyed by callbackId, each removed when its reply arrives.
     */
    private final Map<String, WVJBResponseCallback> mResponseCallbacks = new HashMap<>();
    /** 桥脚本注入前 App 发往页面的消息；注入后为 null */
    private List<JSONObject> mStartupMessages = new ArrayList<>();
    /**
     * Increments for each call that wants a reply, giving app_cb_1, app_cb_2 and so on, ids that
     * cannot clash with the page's cb_ ids.
     */
    private long mUniqueId = 0;

    public WVJBWebView(Context context) {
        super(context);
        init();
    }

    public WVJBWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void init() {
        getSettings().setJavaScriptEnabled(true);
        // The page script calls postMessage on window.WVJBInterface, so both sides take the name
        // from the same constant.
        addJavascriptInterface(new BridgeInterface(), INTERFACE_NAME);
        setWebViewClient(new WVJBWebViewClient(this));
    }

    public void registerHandler(String handlerName, WVJBHandler handler) {
        mMessageHandlers.put(handlerName, handler);
    }

    /**
     * 调用页面中注册的处理器；callback 可为 null（不要回复）
     */
    public void callHandler(String handlerName, Object data, WVJBResponseCallback callback) {
        JSONObject message = new JSONObject();
        try {
            message.put("handlerName", handlerName);
            // toJson turns null into JSONObject.NULL, so the page always sees a data key.
            message.put("data", toJson(data));
            if (callback != null) {
                String callbackId = "app_cb_" + (++mUniqueId);
                mResponseCallbacks.put(callbackId, callback);
                message.put("callbackId", callbackId);
            }
        } catch (JSONException e) {
            Log.e(TAG, "callHandler " + handlerName, e);
            return;
        }
        queueMessage(message);
    }

    /**
     * 页面开始加载：之后发往页面的消息排队，直到桥脚本再次注入
     */
    void onPageStarted() {
        // Keeps an existing queue instead of replacing it, so messages already waiting for a page
        // that has not finished loading are not dropped.
        if (mStartupMessages == null) {
            mStartupMessages = new ArrayList<>();
        }
    }

    /**
     * 页面加载完成：注入桥脚本，送出排队的消息
     */
    void injectBridge() {
        // The script returns early if the bridge already exists, so injecting it on every page
        // finish is harmless; evaluating it before the queued messages means _handleMessageFromApp
        // is defined when they run.
        evaluateJavascript(BRIDGE_SCRIPT, null);
        List<JSONObject> queued = mStartupMessages;
        // Clearing the field before dispatch makes later queueMessage calls go straight to the
        // page.
        mStartupMessages = null;
        if (queued != null) {
            for (JSONObject message : queued) {
                dispatchToPage(message);
            }
        }
    }

    private void queueMessage(final JSONObject message) {
        // Off the main thread the call is reposted, so the queue and evaluateJavascript are only
        // used from the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    queueMessage(message);
                }
            });
            return;
        }
        if (mStartupMessages != null) {
            mStartupMessages.add(message);
        } else {
            dispatchToPage(message);
        }
    }

    private void dispatchToPage(JSONObject message) {
        // U+2028/U+2029 are legal in JSON but end a line in older JavaScript engines
        String json = message.toString().replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
        // The JSON object text is itself a valid JavaScript object literal, so it is passed
        // straight in as the argument.
        evaluateJavascript(PAGE_DISPATCH_FUNCTION + "(" + json + ");", null);
    }

    /**
     * 处理页面发来的一条消息（主线程）
     */
    private void handleMessageFromPage(String messageJson) {
        JSONObject message;
        try {
            message = new JSONObject(messageJson);
        } catch (JSONException e) {
            Log.w(TAG, "Bad message from page: " + messageJson);
            return;
        }

        // A message with a non-empty responseId is a reply to a native call and never reaches a
        // handler.
        String responseId = message.optString("responseId", "");
        if (responseId.length() > 0) {
            // Removing the entry runs each callback at most once; a duplicate or unknown
            // responseId is ignored.
            WVJBResponseCallback callback = mResponseCallbacks.remove(responseId);
            if (callback != null) {
                callback.callback(fromJson(message.opt("responseData")));
            }
            return;
        }

        String handlerName = message.optString("handlerName", "");
        WVJBHandler handler = mMessageHandlers.get(handlerName);
        if (handler == null) {
            // The page's callback for an unknown handler is never answered.
            Log.w(TAG, "No handler registered for: " + handlerName);
            return;
        }

        final String callbackId = message.optString("callbackId", "");
        WVJBResponseCallback responseCallback = new WVJBResponseCallback() {
            @Override
            public void callback(Object data) {
                // An empty callbackId means the page passed no callback, so the reply is dropped.
                if (callbackId.length() == 0) {
                    return; // 页面不要回复
                }
                JSONObject response = new JSONObject();
                try {
                    response.put("responseId", callbackId);
                    response.put("responseData", toJson(data));
                } catch (JSONException e) {
                    Log.e(TAG, "response to " + callbackId, e);
                    return;
                }
                // Goes through queueMessage, so a handler may reply from any thread, and a reply
                // sent while a page is loading waits in the queue.
                queueMessage(response);
            }
        };
        handler.request(fromJson(message.opt("data")), responseCallback);
    }

    /** 页面的 null/缺省数据给处理器的是空字符串，其他为 String、Number、Boolean、JSONObject 或 JSONArray */
    private static Object fromJson(Object value) {
        // A JSON null or a missing key both arrive as an empty string, so handlers never receive
        // null from the page.
        return (value == null || value == JSONObject.NULL) ? "" : value;
    }

    private static Object toJson(Object data) {
        // JSONObject.wrap converts maps, collections and arrays to JSONObject and JSONArray, and a
        // null result becomes JSONObject.NULL.
        Object wrapped = JSONObject.wrap(data);
        return wrapped == null ? JSONObject.NULL : wrapped;
    }

    /**
     * 以 {@link #INTERFACE_NAME} 加到页面的 JavaScript 接口
     */
    public class BridgeInterface {
        /**
         * 页面发来一条 JSON 消息（见类注释）；在主线程处理
         */
        @JavascriptInterface
        public void postMessage(final String messageJson) {
            // Methods marked @JavascriptInterface are called on a WebView background thread, so
            // handling is posted to the main thread, where the maps and the WebView are used.
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    handleMessageFromPage(messageJson);
                }
            });
        }
    }
}
