/*
 * Runs one HTTP request on an AsyncTask background thread from the first HttpInfo passed in:
 * method type 1 sends GET with the parameter string appended to the URL, any other type sends
 * POST, and only type 2 writes the parameters as the body. For a 200 response the body is read
 * line by line into one string, which onPostExecute hands to the HttpResponse callback on the UI
 * thread. A caught failure calls OnHttpError from the background thread and returns null, so no
 * data callback follows.
 */
package CustomHttp;

import android.os.AsyncTask;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Title: HttpRequest
 * Description:  请求
 */

public class HttpRequest extends AsyncTask<HttpInfo, String, String> {

    private final static String UTF_8 = "UTF-8";
    private final static int CONNECT_TIMEOUT = 15000;//设置连接超时为15秒
    private final static int REAL_TIMEOUT = 10000;//设置实时超时为10秒
    private static HttpRequest mInstance;
    private HttpResponse mResponse = null;//响应Connected
    private HttpURLConnection mUrlConnection = null;//连接

    /***
     * 构造方法
     * @param result 响应回调
     ***/
    public HttpRequest(HttpResponse result) {
        mResponse = result;
    }

    /***
     * 在后台执行
     * @param params HttpInfo
     * @return request result
     ***/
    @Override
    protected String doInBackground(HttpInfo... params) {

        URL url;//url
        String paraStr;//请求参数（字符串）
        StringBuilder response = new StringBuilder();//http request 响应内容
        BufferedReader br;//读取服务端返回数据
        // Only the first HttpInfo is read; calling execute with none throws here, outside the
        // catch blocks.
        HttpInfo info = params[0];//请求信息

        try {
            paraStr = info.getParams();
            // The parameter string is concatenated as it stands, so for GET it must already start
            // with "?"; a null string would append the literal "null".
            url = new URL(info.getMethodType() == 1 ? info.getUrl() + paraStr : info.getUrl());//get方式需要连接上请求参数
            //与请求地址建立连接
            mUrlConnection = (HttpURLConnection) url.openConnection();
            mUrlConnection.setRequestMethod(info.getMethodType() == 1 ? "GET" : "POST");
            // Only a non-GET request writes; with output on, the platform connection would send a GET as POST.
            mUrlConnection.setDoOutput(info.getMethodType() != 1);//设置是否向httpUrlConnection输出
            mUrlConnection.setDoInput(true);//设置是否从httpUrlConnection读入
            mUrlConnection.setUseCaches(false);//设置是否使用缓存
            mUrlConnection.setReadTimeout(REAL_TIMEOUT);//设置实时超时时间
            mUrlConnection.setConnectTimeout(CONNECT_TIMEOUT);//设置连接超时时间
            mUrlConnection.connect();// 连接,从上述至此的配置必须要在connect()之前完成才会有效

            // Any type other than 1 or 2 is sent as POST with no body.
            if (info.getParams() != null && info.getMethodType() == 2) {
                //post 才会需要写入数据,利用输出流写入数据
                OutputStream os = mUrlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, UTF_8));
                writer.append(paraStr);
                writer.flush();
                // Closing the writer also closes os; the later os.close() is harmless.
                writer.close();
                os.close();
            }

            // Any status other than 200 skips reading, so the method returns an empty string and
            // the callback still receives "".
            if (mUrlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                //读取服务器发送的内容,利用输入流读取从服务器端返回的数据
                br = new BufferedReader(new InputStreamReader(mUrlConnection.getInputStream()));
                String inputLine;
                while ((inputLine = br.readLine()) != null) {
                    response.append(inputLine);
                }
            }

            // The finally block still runs after this return, so the connection is disconnected
            // before the result reaches onPostExecute.
            return response.toString();

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            if (mResponse != null)
                mResponse.OnHttpError(e.getMessage());//http error
        } catch (MalformedURLException e) {
            e.printStackTrace();
            if (mResponse != null)
                mResponse.OnHttpError(e.getMessage());//http error
        } catch (IOException e) {
            e.printStackTrace();
            if (mResponse != null)
                mResponse.OnHttpError(e.getMessage());//http error
        } finally {
            if (mUrlConnection != null)
                mUrlConnection.disconnect();// 断开连接
        }

        // Reached only after a caught exception; null tells onPostExecute not to call
        // OnGetRespondData.
        return null;
    }

    /***
     * 请求结束，进行相关收尾工作
     * @param result request result
     ***/
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        if (mResponse != null && result != null) {
            mResponse.OnGetRespondData(result);
        }
    }

    /***
     * 获得请求数据字符串
     * @param params 请求参数
     * @param methodType 请求方式 GET POST
     * @return String
     ***/
    private String getDataString(HashMap<String, Object> params, int methodType) throws UnsupportedEncodingException {

        String paraStr;

        // Keys and values are URL-encoded as UTF-8 and "?" is added before the first entry only;
        // an empty map gives an empty string and a null value throws on toString().
        if (methodType == 1) {
            StringBuilder result = new StringBuilder();
            boolean first = true;

            for (Map.Entry<String, Object> entry : params.entrySet()) {
                if (first) {
                    first = false;
                    result.append("?");
                }

                result.append(URLEncoder.encode(entry.getKey(), UTF_8));
                result.append("=");
                result.append(URLEncoder.encode(entry.getValue().toString(), UTF_8));
            }
            paraStr = result.toString();
        } else {
            //JSON字符
            Gson gson = new Gson();
            // The map is serialized with Gson and passed in a one-element array to
            // JsonUtil.packJsonString, whose output becomes the POST body.
            String json = gson.toJson(params);
            paraStr = JsonUtil.packJsonString(new String[]{json});
        }
        return paraStr;
    }

}
