/*
 * Callback that receives a result text, its action name and key-value data.
 */
package melrovio.yemoney.myapp;

import java.util.HashMap;

public interface ResponseCallback {
    void onResult(String text, String action, HashMap<String, String> data);
}
