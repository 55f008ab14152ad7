/*
 * Walks the app from its launcher and prints each screen. It builds HomeActivity, follows the
 * intent it starts to LginActivity and waits for the login page's first script call. When a login
 * property is given, it logs in through the page's JavaScript bridge, follows back to HomeActivity
 * and prints the report script that the home page evaluates. Both screens hold a WebView as the
 * first child of their content, so follow prints the URL it last loaded.
 */
package melrovio.yemoney;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;

import melrovio.yemoney.yrbso.HomeActivity;
import melrovio.yemoney.yrbso.LginActivity;

/**
 * Runs the app as its host would: the stand-in server, then the launcher activity under Robolectric, printing each
 * screen reached and what it shows. Not part of the test suite; run it with
 * mvn -q test -Dtest=AppRun [-Dlogin=demo -Dpass=1234]
 */
public class AppRun extends AppTestBase {

    /**
     * Drains every intent the from activity has started and prints each one, keeping the last that
     * targets cls. It polls until such an intent is found, then builds cls from it.
     */
    private Activity follow(Activity from, Class<? extends Activity> cls) {
        // A one-element array lets the lambda store the match.
        Intent[] next = new Intent[1];
        await(() -> {
            for (Intent i = nextStarted(from); i != null; i = nextStarted(from)) {
                System.out.println("  opens " + i.getComponent().getShortClassName());
                if (i.getComponent().getClassName().equals(cls.getName())) next[0] = i;
            }
            return next[0] != null;
        });
        Activity a = Robolectric.buildActivity(cls, next[0]).setup().get();
        WebView web = (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println(cls.getSimpleName() + " shows " + shadowOf(web).getLastLoadedUrl());
        return a;
    }

    @Test
    public void run() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, HomeActivity.class);
        Activity home = Robolectric.buildActivity(HomeActivity.class, launcher).setup().get();
        System.out.println("launcher HomeActivity" + (home.isFinishing() ? " (finished)" : ""));
        LginActivity login = (LginActivity) follow(home, LginActivity.class);
        WebView page = (WebView) ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0);
        // The login page is ready once the last evaluated script starts with setSlider(.
        await(() -> String.valueOf(shadowOf(page).getLastEvaluatedJavascript()).startsWith("setSlider("));
        // Without -Dlogin the run stops at the login page.
        if (System.getProperty("login") == null) return;
        ((LginActivity.JsBridge) shadowOf(page).getJavascriptInterface("Android"))
                .dologin(System.getProperty("login"), System.getProperty("pass", ""));
        // Rebinds home to the activity opened after login.
        home = follow(login, HomeActivity.class);
        ((HomeActivity) home).getReport();
        WebView homePage = ((HomeActivity) home).webView;
        // getReport leads to a setReport( script, and its full text is printed.
        await(() -> String.valueOf(shadowOf(homePage).getLastEvaluatedJavascript()).startsWith("setReport("));
        System.out.println("  report (sumtoyou, pricesim, dailymustyou, priceallops, balance, hasala): "
                + shadowOf(homePage).getLastEvaluatedJavascript());
    }
}
