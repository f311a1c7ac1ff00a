/*
 * Sends a GET or POST request to a URL on a thread of its own, then clears the form and shows the
 * reply text or the exception text in its place. sendGet and sendPost both go through send, which
 * starts the thread that calls request and then updates the form. appendParameter and encode build
 * a form-urlencoded body for sendPost.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Form;

/**
 * A form that sends an HTTP request on its own thread and then shows the reply, or the error, in
 * place of its items.
 */
public class NetworkTask extends Form {

	public NetworkTask(String title) {
		super(title);
	}

	public final void sendGet(String url) {
		send(url, HttpConnection.GET, null);
	}

	public final void sendPost(String url, String body) {
		send(url, HttpConnection.POST, body);
	}

	private void send(final String url, final String method, final String body) {
		new Thread() {
			public void run() {
				String reply;
				try {
					// request returns the whole reply body decoded as UTF-8; any exception,
					// including one from opening the connection, becomes the reply text instead,
					// so the form always ends up with exactly one new item.
					reply = request(url, method, body);
				} catch (Exception e) {
					reply = "Error: " + e;
				}
				// This runs on the worker thread and removes every item the form held before,
				// buttons included, before adding the reply.
				deleteAll();
				append(reply);
			}
		}.start();
	}

	private static String request(String url, String method, String body) throws Exception {
		HttpConnection connection = (HttpConnection) Connector.open(url);
		try {
			connection.setRequestMethod(method);
			// A null body, as sendGet passes, writes nothing and sets no content type.
			if (body != null) {
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = connection.openOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			InputStream in = connection.openInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			int c;
			// All bytes are collected before decoding, so a multi-byte UTF-8 character is never
			// split.
			while ((c = in.read()) != -1) {
				reply.write(c);
			}
			in.close();
			return new String(reply.toByteArray(), "UTF-8");
		} finally {
			// The connection is closed even when a write or read throws; the streams are closed
			// only on the normal path.
			connection.close();
		}
	}

	/**
	 * Adds name=value, each URL-encoded as UTF-8, with '&' before it unless the buffer is empty.
	 */
	public static void appendParameter(StringBuffer buffer, String name, String value) {
		// For example, an empty buffer with name "a b" and value "x&y" becomes "a+b=x%26y"; a
		// second call adds '&' before its pair.
		if (buffer.length() > 0) {
			buffer.append('&');
		}
		encode(buffer, name);
		buffer.append('=');
		encode(buffer, value);
	}

	private static void encode(StringBuffer buffer, String text) {
		byte[] bytes;
		try {
			bytes = text.getBytes("UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			bytes = text.getBytes();
		}
		for (int i = 0; i < bytes.length; i++) {
			// The mask turns negative bytes into 128..255, so a UTF-8 'é' (C3 A9) becomes
			// "%C3%A9".
			int c = bytes[i] & 0xff;
			if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || "-_.*".indexOf(c) >= 0) {
				buffer.append((char) c);
			} else if (c == ' ') {
				buffer.append('+');
			} else {
				// The high nibble (c >> 4) and low nibble (c & 15) pick two upper-case hex digits;
				// '&' (0x26) becomes "%26".
				buffer.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
			}
		}
	}
}
