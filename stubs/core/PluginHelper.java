// Stand-in for the host app's SDK, which is not served anywhere: turns a plug-in's results into
// the answers that reach the page, and keeps the consent flag.
package core;

import android.content.Context;
import android.content.SharedPreferences;

public final class PluginHelper {

    private static final String PREFERENCES = "plugin";
    private static final String AGREED = "agreed";

    private PluginHelper() {
    }

    /** Answers {"code":code,"message":message}. A null listener gets nothing. */
    public static void sendResult(int code, String message, JsCallback listener) {
        if (listener != null)
            listener.call(Utils.jsonBuilder(2).put("code", code).put("message", message).toString(), false);
    }

    /** Answers {"code":0,"data":data}. */
    public static void sendData(String data, JsCallback listener) {
        sendKeepAlive(0, data, listener, false);
    }

    /** Answers {"code":code,"data":data}, marked keep-alive when more answers may follow. */
    public static void sendKeepAlive(int code, String data, JsCallback listener, boolean keepAlive) {
        if (listener != null)
            listener.call(Utils.jsonBuilder(2).put("code", code).put("data", data).toString(), keepAlive);
    }

    public static boolean isAgreed(Context context) {
        return preferences(context).getBoolean(AGREED, false);
    }

    public static void setAgreed(Context context, boolean agreed) {
        preferences(context).edit().putBoolean(AGREED, agreed).apply();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
