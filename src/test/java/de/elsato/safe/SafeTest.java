package de.elsato.safe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.bouncycastle.util.encoders.Hex;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

// Drives Safe through MicroEmulator's headless host as a phone user does
public class SafeTest {
	private static File stores;

	@BeforeClass
	public static void home() throws Exception {
		File home = Files.createTempDirectory("safe").toFile();
		System.setProperty("user.home", home.getPath());
		stores = new File(home, ".microemulator");
	}

	@Before
	public void firstStart() throws Exception {
		for (Path store : storeFiles())
			store.toFile().delete();
		start("Safe - Welcome");
	}

	// The record store files that the host keeps under user.home
	private Path[] storeFiles() throws Exception {
		if (!stores.exists())
			return new Path[0];
		return Files.walk(stores.toPath()).filter(p -> p.toString().endsWith(".rs")).toArray(Path[]::new);
	}

	private void start(String title) {
		Headless.main(new String[] { "--rms", "file", "de.elsato.safe.Safe" });
		screen(title);
	}

	private DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
	}

	// Waits for the screen with that title, an Alert by its text
	private Displayable screen(String title) {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end;) {
			DisplayAccess display = display();
			Displayable d = display == null ? null : display.getCurrent();
			if (d != null && title.equals(d instanceof Alert ? ((Alert) d).getString() : d.getTitle()))
				return d;
			Thread.yield();
		}
		fail("screen not shown: " + title);
		return null;
	}

	private void press(String label) {
		Displayable d = display().getCurrent();
		Enumeration e = display().getCurrentUI().getCommandsUI().elements();
		while (e.hasMoreElements()) {
			Command c = ((CommandUI) e.nextElement()).getCommand();
			if (c.getLabel().equals(label)) {
				display().commandAction(c, d);
				return;
			}
		}
		fail("no command " + label + " on " + d.getTitle());
	}

	private void fill(String... values) {
		Form form = (Form) display().getCurrent();
		for (int i = 0, k = 0; i < form.size(); i++)
			if (form.get(i) instanceof TextField)
				((TextField) form.get(i)).setString(values[k++]);
	}

	private void dismiss(String alert, String back) {
		screen(alert);
		press("OK");
		screen(back);
	}

	private List list(String... titles) {
		List list = (List) screen("Safe");
		String[] shown = new String[list.size()];
		for (int i = 0; i < shown.length; i++)
			shown[i] = list.getString(i);
		assertArrayEquals(titles, shown);
		return list;
	}

	private void add(String title, String content) {
		press("New");
		screen("Safe - New Entry");
		fill(title, content);
		press("Ok");
	}

	private void select(int index, String title) {
		List list = (List) screen("Safe");
		list.setSelectedIndex(index, true);
		display().commandAction(List.SELECT_COMMAND, list);
		screen("Safe - " + title);
	}

	private void login(String password) {
		fill(password);
		press("Ok");
	}

	private void twoEntries() {
		fill("secret", "secret");
		press("Ok");
		list();
		add("Bank", "PIN 1234");
		list("Bank");
		add("Mail", "m@example.org");
		list("Bank", "Mail");
	}

	private String content(int index, String title) {
		select(index, title);
		String content = ((TextField) ((Form) display().getCurrent()).get(1)).getString();
		press("Back");
		return content;
	}

	@Test
	public void firstStartSetsThePassword() {
		fill("secret", "other");
		press("Ok");
		dismiss("\"New Password\" and \"Verify Password\" are not equal.", "Safe - Welcome");
		fill("secret", "secret");
		press("Ok");
		list();
		start("Safe - Password");
	}

	@Test
	public void logInWithTheRightPasswordOnly() {
		twoEntries();
		start("Safe - Password");
		login("guess1");
		dismiss("Password incorrect. Retry.", "Safe - Password");
		login("secret");
		list("Bank", "Mail");
	}

	@Test
	public void newEntryIsStoredEncrypted() throws Exception {
		twoEntries();
		press("New");
		screen("Safe - New Entry");
		press("Cancel");
		list("Bank", "Mail");
		for (Path store : storeFiles()) {
			String stored = new String(Files.readAllBytes(store), "ISO-8859-1");
			assertFalse(stored.contains("PIN 1234") || stored.contains(new String(Hex.encode("PIN 1234".getBytes()))));
		}
	}

	@Test
	public void viewAnEntry() {
		twoEntries();
		assertEquals("PIN 1234", content(0, "Bank"));
		assertEquals("m@example.org", content(1, "Mail"));
		list("Bank", "Mail");
	}

	@Test
	public void modifyAnEntry() {
		twoEntries();
		select(1, "Mail");
		fill("Web", "pw 5678");
		press("Modify");
		list("Bank", "Web");
		assertEquals("pw 5678", content(1, "Web"));
		assertEquals("PIN 1234", content(0, "Bank"));
	}

	@Test
	public void deleteAnEntryAfterAsking() {
		twoEntries();
		((List) display().getCurrent()).setSelectedIndex(0, true);
		press("Delete");
		Form form = (Form) screen("Safe - Delete entry");
		assertEquals("Do you really want delete the \"Bank\" entry?", ((StringItem) form.get(0)).getText());
		press("Cancel");
		list("Bank", "Mail").setSelectedIndex(0, true);
		press("Delete");
		screen("Safe - Delete entry");
		press("Delete");
		list("Mail");
		assertEquals("m@example.org", content(0, "Mail"));
	}

	@Test
	public void changePasswordReencryptsEveryEntry() {
		twoEntries();
		start("Safe - Password");
		press("Change Password");
		screen("Safe - Change Password");
		press("Cancel");
		screen("Safe - Password");
		press("Change Password");
		screen("Safe - Change Password");
		fill("guess1", "newkey", "newkey");
		press("Ok");
		dismiss("Old Password incorrect. Retry.", "Safe - Change Password");
		fill("secret", "newkey", "other1");
		press("Ok");
		dismiss("\"New Password\" and \"Verify Password\" not equal. Retry.", "Safe - Change Password");
		fill("secret", "newkey", "newkey");
		press("Ok");
		list("Bank", "Mail");
		start("Safe - Password");
		login("secret");
		dismiss("Password incorrect. Retry.", "Safe - Password");
		login("newkey");
		list("Bank", "Mail");
		assertEquals("PIN 1234", content(0, "Bank"));
		assertEquals("m@example.org", content(1, "Mail"));
	}

	@Test
	public void exitEndsTheMidlet() {
		twoEntries();
		MIDlet safe = MIDletBridge.getCurrentMIDlet();
		press("Exit");
		assertNotSame(safe, MIDletBridge.getCurrentMIDlet());
		assertNull(MIDletBridge.getMIDletContext(safe));
	}
}
