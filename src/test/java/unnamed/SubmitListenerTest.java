/*
 * Tests SubmitListener against a local HttpServer that runs for the whole class. The server
 * records each request's method, raw query and body in request, then waits on hold before
 * answering "Thanks.". submit and pressSoftKey start a request and poll the form through reply
 * until it shows something other than "Please wait.". The expected strings show the pairs
 * URL-encoded in UTF-8, with spaces as +. GET sends them as the query with an empty body, and POST
 * sends them as the body with a null query.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.StringItem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.SoftButton;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

import com.sun.net.httpserver.HttpServer;
import com.talvatec.akatis.Emulator;

public class SubmitListenerTest {
	private static HttpServer server;
	private static String url;
	/** The last request as "method query body". */
	private static volatile String request;
	/** The server answers once this is counted down. */
	private static volatile CountDownLatch hold = new CountDownLatch(0);
	/**
	 * Pairs that exercise encoding: a space, plus a name and a value made of reserved and
	 * non-ASCII characters.
	 */
	private static final Object[] PAIRS = {new NameValuePair("name", "Ann Lee"), new NameValuePair("a&b", "=\u00e9")};

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the system pick a free port, which is read back when url is built.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// The raw query keeps the encoding as it was sent, so the expected strings can check
			// it byte for byte.
			request = exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery() + " "
					+ read(exchange.getRequestBody());
			try {
				// With the default latch count of 0 this returns at once; a held latch delays the
				// answer for at most 5 seconds.
				hold.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			byte[] reply = "Thanks.".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/submit";
		// Forms need the emulator running; the example sends to this server.
		System.setProperty("submit.url", url);
		Emulator.start("unnamed.SubmitExample");
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int c; (c = in.read()) != -1;) {
			out.write(c);
		}
		// The body is decoded as UTF-8 so that é compares as one character.
		return out.toString("UTF-8");
	}

	/** The text of the form's one item, or null while it holds none or more. */
	private static String text(NetworkTask form) {
		try {
			return form.size() == 1 ? ((StringItem) form.get(0)).getText() : null;
		} catch (IndexOutOfBoundsException e) {
			return null; // emptied by the request's thread meanwhile
		}
	}

	/** Submits the elements and returns what the form shows once the request is done. */
	private static String submit(String method, String to, Object... elements) {
		NetworkTask form = new NetworkTask("Test");
		SubmitListener listener = new SubmitListener(form, method, to);
		for (Object element : elements) {
			listener.addElement(element);
		}
		// Cleared so that a request from an earlier call cannot satisfy the checks.
		request = null;
		// The reply arrives on another thread, after commandAction has returned; reply waits for
		// it.
		listener.commandAction(null, null);
		return reply(form);
	}

	/** What the form shows once it no longer shows "Please wait.". */
	private static String reply(NetworkTask form) {
		// Polls every 10 ms for up to 5000 ms. On timeout it returns whatever is shown, which may
		// be null or "Please wait.".
		long end = System.currentTimeMillis() + 5000;
		String shown;
		while (((shown = text(form)) == null || shown.equals("Please wait.")) && System.currentTimeMillis() < end) {
			Emulator.pause(10);
		}
		return shown;
	}

	/** Presses the soft key that shows the command and returns what the form shows then. */
	private static String pressSoftKey(String command, NetworkTask form) {
		request = null;
		for (Object key : DeviceFactory.getDevice().getSoftButtons()) {
			SoftButton softKey = (SoftButton) key;
			// Only a soft button whose command label matches is pressed, through the device's
			// input method as a real key press would be.
			if (softKey.getCommand() != null && softKey.getCommand().getLabel().equals(command)) {
				((J2SEInputMethod) DeviceFactory.getDevice().getInputMethod()).buttonPressed((J2SEButton) softKey, '\0');
			}
		}
		return reply(form);
	}

	@Test
	public void theExamplesSoftKeysSendGetAndPost() {
		// After start, the example's form is the current displayable.
		NetworkTask form = (NetworkTask) MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
		assertEquals("Thanks.", pressSoftKey("GET", form));
		// The example sends its own pairs, not PAIRS.
		assertEquals("GET name=Ann+Lee&score=1200 ", request);
		assertEquals("Thanks.", pressSoftKey("POST", form));
		assertEquals("POST null name=Ann+Lee&score=1200", request);
	}

	@Test
	public void getSendsThePairsAsTheQuery() {
		// A null method and a lower-case "get" both send GET.
		assertEquals("Thanks.", submit(null, url, PAIRS));
		assertEquals("GET name=Ann+Lee&a%26b=%3D%C3%A9 ", request);
		assertEquals("Thanks.", submit("get", url, PAIRS));
		assertEquals("GET name=Ann+Lee&a%26b=%3D%C3%A9 ", request);
	}

	@Test
	public void postSendsThePairsAsTheBody() {
		assertEquals("Thanks.", submit("POST", url, PAIRS));
		assertEquals("POST null name=Ann+Lee&a%26b=%3D%C3%A9", request);
	}

	@Test
	public void showsPleaseWaitThenTheReply() throws Exception {
		// A count of 1 holds back the server's answer, so the interim "Please wait." can be
		// checked.
		hold = new CountDownLatch(1);
		NetworkTask form = new NetworkTask("Test");
		// The old item has to be replaced, because text gives a value only while the form holds
		// exactly one item.
		form.append("Old item");
		new SubmitListener(form, "get", url).commandAction(null, null);
		assertEquals("Please wait.", text(form));
		hold.countDown();
		assertEquals("Thanks.", reply(form));
	}

	@Test
	public void sendsOnlyNameValuePairs() {
		// The String and the Integer are skipped, so only the NameValuePair reaches the query.
		submit("get", url, "name=Ann", new NameValuePair("score", "1200"), Integer.valueOf(7));
		assertEquals("GET score=1200 ", request);
	}

	@Test
	public void showsTheErrorForAnUnreachableAddress() throws Exception {
		// Binding and then closing leaves a local port with nothing listening on it.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		closed.close();
		String shown = submit("get", "http://127.0.0.1:" + closed.getLocalPort() + "/", PAIRS);
		// The form shows "Error: " followed by the exception's text.
		assertTrue(shown, shown != null && shown.startsWith("Error: ") && shown.contains("ConnectException"));
	}
}
