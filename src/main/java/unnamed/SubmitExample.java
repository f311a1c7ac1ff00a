package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

/**
 * Shows a NetworkTask form with a GET and a POST button, each sending the same pairs through a
 * SubmitListener to the address in the application property submit-url, else in the system
 * property submit.url, else to http://127.0.0.1:8080/. Each button's command is the form's too, as
 * a host that never focuses a StringItem shows only the form's commands on its soft keys.
 */
public final class SubmitExample extends MIDlet implements CommandListener {
	private final NetworkTask form = new NetworkTask("Submit");
	/** Each command's listener and button. */
	private final Hashtable buttons = new Hashtable();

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
		this.form.setCommandListener(this);
	}

	private Item button(String label, SubmitListener listener) {
		listener.addElement(new NameValuePair("name", "Ann Lee"));
		listener.addElement(new NameValuePair("score", "1200"));
		StringItem button = new StringItem(null, label, Item.BUTTON);
		Command command = new Command(label, Command.SCREEN, 1);
		button.setDefaultCommand(command);
		button.setItemCommandListener(listener);
		this.form.addCommand(command);
		this.buttons.put(command, new Object[]{listener, button});
		return button;
	}

	/** Hands a press of a form command to its button's listener. */
	public void commandAction(Command c, Displayable d) {
		Object[] button = (Object[]) this.buttons.get(c);
		((SubmitListener) button[0]).commandAction(c, (Item) button[1]);
	}

	protected void startApp() {
		Display.getDisplay(this).setCurrent(this.form);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
