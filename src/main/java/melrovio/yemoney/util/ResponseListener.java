/*
 * Callback for server replies. onConnectionStatus is optional because it has an empty default.
 */
package melrovio.yemoney.util;

public interface ResponseListener {

    void onServerResponse(String result, String action, String... addition);

    default void onConnectionStatus(String status, String action) {
    }
}
