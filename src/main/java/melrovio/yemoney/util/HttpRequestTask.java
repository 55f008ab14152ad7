/*
 * Posts one field named text as multipart on a new background thread and joins the reply lines.
 * Back on the main thread it removes the loading dialog and passes the reply, the action, "0" and
 * "" to resultHandler.
 */
package melrovio.yemoney.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class HttpRequestTask {

    /**
     * Must be set before the reply arrives, since the main-thread step calls it without a null
     * check.
     */
    public ResponseListener resultHandler = null;
    private Context context;
    private String url, body, action;
    private Dialog loadingIndicator;

    public HttpRequestTask(Context context, String url, String body, String action, Dialog loadingIndicator) {
        this.context = context;
        this.url = url;
        this.body = body;
        this.action = action;
        this.loadingIndicator = loadingIndicator;
    }

    public void sendRequest() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result = "";
                try {
                    MultipartBuilder builder = new MultipartBuilder(url, "UTF-8");
                    builder.addField("text", body);
                    for (String line : builder.build()) {
                        // Lines are joined with no separator, so the reply's line breaks are
                        // dropped.
                        result = result + line;
                    }
                } catch (Exception e) {
                    // Every failure, including the non-200 status that build throws on, becomes a
                    // JSON reply with an empty success and an error text. Listeners can then
                    // handle it like a server error.
                    result = "{\"success\":\"\", \"error\":\"خطأ! اثناء محاولة الحصول على البيانات\", \"data\":\"[]\"}";
                }
                final String response = result;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the main thread, where dialogs may be dismissed.
                        AppHelper.removeLoader(context, loadingIndicator);
                        resultHandler.onServerResponse(response, action, "0", "");
                    }
                });
            }
        }).start();
    }
}
