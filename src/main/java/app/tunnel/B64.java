package app.tunnel;

import java.nio.charset.StandardCharsets;

/** Base64 of texts (SiprecRecording's random ids). */
public class B64 {
	/** The Base64 of the text's UTF-8 bytes, on one line. */
	public static String encode(String text) {
		return android.util.Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), android.util.Base64.NO_WRAP);
	}
}
