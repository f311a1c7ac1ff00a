/*
 * Collects form fields as its own Vector elements. When its item command fires, it encodes every
 * NameValuePair element into a parameter string, replaces the NetworkTask screen's content with a
 * wait message and sends the request.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

public final class SubmitListener extends Vector implements ItemCommandListener {
	private final String method;
	private final String url;
	private final NetworkTask screen;

	public SubmitListener(NetworkTask screen, String method, String url) {
		this.screen = screen;
		this.method = method;
		this.url = url;
	}

	public final void commandAction(Command c, Item item) {
		StringBuffer parameters = new StringBuffer();
		for (int i = 0; i < size(); i++) {
			Object o = elementAt(i);
			if (o instanceof NameValuePair) {
				NameValuePair nvp = (NameValuePair) o;
				NetworkTask.appendParameter(parameters, nvp.getName(), nvp.getValue());
			}
		}

		this.screen.deleteAll();
		this.screen.append("Please wait.");
		// Only a method equal to post, ignoring case, sends a POST; null or anything else sends a
		// GET with the parameters after '?'.
		if ((this.method == null)
				|| (!this.method.toLowerCase().equals("post"))) {
			this.screen.sendGet(this.url + "?" + parameters);
		} else {
			this.screen.sendPost(this.url, parameters.toString());
		}
	}
}
