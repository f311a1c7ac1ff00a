package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

/**
 * Shows a NetworkTask form with a GET and a POST button, each sending the same pairs through a
 * SubmitListener to the address in the application property submit-url, else in the system
 * property submit.url, else to http://127.0.0.1:8080/.
 */
public final class SubmitExample extends MIDlet {
	private final NetworkTask form = new NetworkTask("Submit");

	public SubmitExample() {
		String url = getAppProperty("submit-url");
		if (url == null) {
			url = System.getProperty("submit.url");
		}
		if (url == null) {
			url = "http://127.0.0.1:8080/";
		}
		this.form.append(button("GET", new SubmitListener(this.form, "get", url)));
		this.form.append(button("POST", new SubmitListener(this.form, "post", url)));
	}

	private static Item button(String label, SubmitListener listener) {
		listener.addElement(new NameValuePair("name", "Ann Lee"));
		listener.addElement(new NameValuePair("score", "1200"));
		StringItem button = new StringItem(null, label, Item.BUTTON);
		button.setDefaultCommand(new Command(label, Command.ITEM, 1));
		button.setItemCommandListener(listener);
		return button;
	}

	protected void startApp() {
		Display.getDisplay(this).setCurrent(this.form);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
