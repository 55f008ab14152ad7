package melrovio.yemoney.util;

import android.graphics.Rect;
import android.text.SpannableString;
import android.text.method.TransformationMethod;
import android.text.util.Linkify;
import android.util.Patterns;
import android.view.View;

// Shows the operation's HTML detail with its bare web addresses and phone numbers as links too
// (the links of the HTML itself are kept).
public class DetailTransformation implements TransformationMethod {

    @Override
    public CharSequence getTransformation(CharSequence source, View view) {
        SpannableString text = new SpannableString(source);
        Linkify.addLinks(text, Patterns.WEB_URL, "http://");
        Linkify.addLinks(text, Patterns.PHONE, "tel:");
        return text;
    }

    @Override
    public void onFocusChanged(View view, CharSequence sourceText, boolean focused, int direction, Rect previouslyFocusedRect) {
    }
}
