// Stand-in for the telephony interface layer's TILString: turns a name that the modem sends in a
// named encoding into text. "ucs2": hex of UTF-16 code units; "utf8": hex of UTF-8 bytes; any other
// encoding: the text as it came.
package com.belraria.telephony;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class TILString {
    public static String decodeString(String encoding, String text) {
        Charset charset = "ucs2".equalsIgnoreCase(encoding) ? StandardCharsets.UTF_16BE
                : "utf8".equalsIgnoreCase(encoding) ? StandardCharsets.UTF_8 : null;
        if (charset == null || text == null) {
            return text;
        }
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return new String(bytes, charset);
    }
}
