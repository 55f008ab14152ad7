/*
 * Lets an activity send one JSON POST to the backend and get the outcome back through its public
 * listener. post optionally shows a loading dialog on the UI thread and adds client, session and
 * device fields to the caller's map. It then queues a Volley StringRequest on a request queue that
 * all instances share. The success path, the Volley error path and the setup-exception path each
 * remove the loader and call listener.onResult with the method name and a flag map; conn_error is
 * "0" only on success. Set listener and showLoading before calling post.
 */
package melrovio.yemoney.myapp;

import melrovio.yemoney.util.AppHelper;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONObject;

import android.app.Dialog;

public class ApiRequest {
    /**
     * May be null; results are then dropped silently, though the loader is still removed.
     */
    public ResponseCallback listener;
    private Context context;
    private Activity activity;
    /**
     * Assigned inside a UI-thread Runnable, so it holds the dialog from the most recent post that
     * asked for one.
     */
    public Dialog loadingDialog;
    public boolean showLoading = true;
    /**
     * Static and created lazily from the application context, so one queue outlives any single
     * activity and is shared by every instance.
     */
    private static RequestQueue queue;


    public ApiRequest(Context context) {
        this.context = context;
        // The cast throws ClassCastException when the context is not an Activity, because
        // runOnUiThread needs one.
        activity = (Activity) context;
    }


    /**
     * Mutates the caller's map: the fields added below overwrite any keys the caller already set
     * with the same names.
     */
    public void post(final HashMap<String, String> params, final String method) {

        try {

            if (showLoading) {
                // runOnUiThread runs the Runnable at once when already on the UI thread, and
                // otherwise posts it, so the dialog may appear after the request is queued.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingDialog = AppHelper.showLoader(context);
                    }
                });
            }

            params.put("method", method);
            params.put("client_id", AppHelper.getClientInfo(context).get("client_id"));
            params.put("token", AppHelper.getClientInfo(context).get("token"));
            params.put("device_number", AppHelper.getAndroidId(context));
            params.put("device_numberold", AppHelper.getDeviceId(context));
            params.put("mainurl",AppHelper.apiBaseUrl);
            params.put("session", AppHelper.getClientInfo(context).get("session"));


            // Built from the application context so the static queue does not keep this activity
            // alive.
            if (queue == null) queue = Volley.newRequestQueue(context.getApplicationContext());
            // An empty preference falls back to the default URL below; a null value would throw on
            // isEmpty and be reported through the catch block.
            String url = AppHelper.getAppPref(context, "myapp_url"); // the myapp backend; set for runs and tests
            // Serialized once here and made final so that getBody can return the same bytes each
            // time it is called.
            final String requestBody = new JSONObject(params).toString();
            StringRequest stringRequest =
                    new StringRequest(StringRequest.Method.POST, url.isEmpty() ? "https://backend.example/myapp/action" : url,
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    Log.e("VOLLEY RESPONSE", response);
                                    AppHelper.removeLoader(context, loadingDialog);
                                    HashMap<String, String> myparam = new HashMap();
                                    // islocal "0" marks a reply that came over the network.
                                    myparam.put("islocal", "0");
                                    myparam.put("conn_error", "0");
                                    if (listener != null) {
                                        listener.onResult(response, method, myparam);
                                    }
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {

                                    Log.e("VOLLEY ERROR", error.toString());
                                    AppHelper.removeLoader(context, loadingDialog);
                                    HashMap<String, String> myparam = new HashMap();
                                    // conn_error "1" tells the listener that result holds an error
                                    // text rather than a JSON reply.
                                    myparam.put("conn_error", "1");
                                    myparam.put("islocal", "0");


                                    if (listener != null) {
                                        listener.onResult(error.toString(), method, myparam);
                                    }
                                }
                            }) {
                        @Override
                        public String getBodyContentType() {
                            return "application/json; charset=utf-8";
                        }

                        @Override
                        public byte[] getBody() {
                            try {
                                // Encoded as UTF-8 to match the content type declared above; an
                                // encoding failure sends no body.
                                return requestBody == null ? null : requestBody.getBytes("utf-8");
                            } catch (UnsupportedEncodingException uee) {
                                return null;
                            }
                        }

                    };
            // 50000 ms timeout with zero retries and backoff multiplier 1.0, so a slow request is
            // never sent a second time.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(50000,0, 1.0f));
            queue.add(stringRequest);

        } catch (final Exception e) {
            e.printStackTrace();
            // Reports on the UI thread so the listener can touch views whichever thread called
            // post.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AppHelper.removeLoader(context, loadingDialog);
                    HashMap<String, String> myparam = new HashMap();
                    myparam.put("conn_error", "1");
                    myparam.put("islocal", "0");
                    if (listener != null) {
                        listener.onResult(e.toString(), method, myparam);
                    }
                }
            });
        }

    }

}
