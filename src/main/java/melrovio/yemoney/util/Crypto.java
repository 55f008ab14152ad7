/*
 * Encodes text as unwrapped Base64 of its UTF-8 bytes and decodes it back, so decode(encode(s))
 * returns s.
 */
package melrovio.yemoney.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class Crypto {

    public String encode(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public String decode(String text) {
        return new String(Base64.decode(text, Base64.NO_WRAP), StandardCharsets.UTF_8);
    }
}
