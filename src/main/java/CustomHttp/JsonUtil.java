/*
 * Builds one JSON object text by numbering the given JSON texts from 1 and pasting each in
 * unchanged.
 */
package CustomHttp;

/**
 * Title: JsonUtil
 * Description: 按服务器约定打包请求：{"1":第1个请求,"2":第2个请求,...}
 */
public class JsonUtil {

    /**
     * 将若干条JSON对象字符串按序号("1"、"2"……)打包成一个JSON对象字符串
     *
     * @param jsons JSON对象字符串
     * @return 打包后的字符串，如 {"1":{"command":"usr/login"}}
     */
    public static String packJsonString(String[] jsons) {
        StringBuilder sb = new StringBuilder("{");
        if (jsons != null) {
            for (int i = 0; i < jsons.length; i++) {
                if (i > 0) {
                    sb.append(",");
                }
                sb.append("\"").append(i + 1).append("\":");
                // Elements are neither parsed nor escaped, and a null element becomes JSON null:
                // {"a":1} and null give {"1":{"a":1},"2":null}, while a null or empty array gives
                // {}.
                sb.append(jsons[i] == null ? "null" : jsons[i]);
            }
        }
        sb.append("}");
        return sb.toString();
    }
}
