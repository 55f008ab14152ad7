/*
 * Wraps the system fingerprint callbacks. startAuth begins a scan that reports back to this
 * object, errors and mismatches are shown as short toasts, and only a match acts.
 */
package melrovio.yemoney.util;

import melrovio.yemoney.yrbso.LginActivity;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.widget.Toast;

// Fingerprint callback: on success in mode "lgn" logs in again with the saved user and password
public class FingerprintAuthHandler extends FingerprintManager.AuthenticationCallback {

    /**
     * Must be a LginActivity when mode is "lgn", since it is cast to one on success.
     */
    private Context context;
    private String mode;

    public FingerprintAuthHandler(Context context, String mode) {
        this.context = context;
        this.mode = mode;
    }

    public void startAuth(FingerprintManager manager, FingerprintManager.CryptoObject cryptoObject) {
        // A new CancellationSignal is made for each scan and not kept. Flags 0 and a null handler
        // are passed to authenticate.
        manager.authenticate(cryptoObject, new CancellationSignal(), 0, this, null);
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        // errString is the system's own message, shown as it comes.
        Toast.makeText(context, errString, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onAuthenticationFailed() {
        // Called when a finger was read but did not match. The scan goes on, so the user can try
        // again.
        Toast.makeText(context, "البصمة غير مطابقة", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        // In any other mode a match does nothing.
        if (mode.equals("lgn")) {
            ((LginActivity) context).startLogin(AppHelper.getAppPref(context, "un"), AppHelper.getAppPref(context, "up"));
        }
    }
}
