/*
 * Runs the Safe MIDlet end to end inside MicroEmulator's headless host and works it as a phone
 * user would. The whole class shares one temporary user.home, so the host writes its record stores
 * to a known folder. Before each test those store files are deleted and the MIDlet is started
 * again, so every test begins at the welcome screen of a first start. Helpers wait for screens by
 * title, press commands by label and fill text fields, and they route every UI change through
 * onHost. Calling start again while the stores remain brings up the password screen, which tests
 * use to check what persisted.
 */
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
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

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

	/**
	 * Runs once per class. Setting user.home before the first start points the host's file record
	 * stores into the temporary folder that stores is built from.
	 */
	@BeforeClass
	public static void home() throws Exception {
		File home = Files.createTempDirectory("safe").toFile();
		System.setProperty("user.home", home.getPath());
		stores = new File(home, ".microemulator");
	}

	@Before
	public void firstStart() throws Exception {
		// Removing the store files is what makes Safe behave as on a first start.
		for (Path store : storeFiles())
			store.toFile().delete();
		start("Safe - Welcome");
	}

	// The record store files that the host keeps under user.home
	private Path[] storeFiles() throws Exception {
		// Before the first start the folder does not exist, and Files.walk would throw on a
		// missing path.
		if (!stores.exists())
			return new Path[0];
		return Files.walk(stores.toPath()).filter(p -> p.toString().endsWith(".rs")).toArray(Path[]::new);
	}

	private void start(String title) {
		// The "--rms file" option keeps records in files, which storeFiles finds and
		// newEntryIsStoredEncrypted reads.
		Headless.main(new String[] { "--rms", "file", "de.elsato.safe.Safe" });
		screen(title);
	}

	private DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
	}

	// Waits for the screen with that title, an Alert by its text
	private Displayable screen(String title) {
		// Polls for up to ten seconds. The display can be null while the MIDlet is still starting.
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

	// Runs a step on the host's event thread, as the phone's keys do: from another thread it races the host's painting
	private void onHost(final Runnable step) throws Exception {
		// The array and the latch carry the outcome back to the test thread. Rethrowing there
		// makes a step's exception fail the test rather than vanish on the host thread.
		final RuntimeException[] thrown = new RuntimeException[1];
		final CountDownLatch done = new CountDownLatch(1);
		display().getDisplay().callSerially(() -> {
			try {
				step.run();
			} catch (RuntimeException e) {
				thrown[0] = e;
			}
			done.countDown();
		});
		if (!done.await(10, TimeUnit.SECONDS))
			fail("host did not run the step");
		if (thrown[0] != null)
			throw thrown[0];
	}

	private void press(String label) throws Exception {
		// The screen is captured before the step, so the command is delivered to the screen that
		// offered it. The first command whose label matches is the one used.
		final Displayable d = display().getCurrent();
		Enumeration e = display().getCurrentUI().getCommandsUI().elements();
		while (e.hasMoreElements()) {
			final Command c = ((CommandUI) e.nextElement()).getCommand();
			if (c.getLabel().equals(label)) {
				onHost(() -> display().commandAction(c, d));
				return;
			}
		}
		fail("no command " + label + " on " + d.getTitle());
	}

	private void fill(final String... values) throws Exception {
		final Form form = (Form) display().getCurrent();
		onHost(() -> {
			// k counts only TextFields, so values fill the form's text fields in order and skip
			// any other items. For example, fill("secret", "secret") sets the first and second
			// field. Passing fewer values than there are fields throws inside the step, and onHost
			// rethrows it.
			for (int i = 0, k = 0; i < form.size(); i++)
				if (form.get(i) instanceof TextField)
					((TextField) form.get(i)).setString(values[k++]);
		});
	}

	private void select(final int index) throws Exception {
		// Waits until the main list is shown before selecting.
		final List list = (List) screen("Safe");
		onHost(() -> list.setSelectedIndex(index, true));
	}

	private void dismiss(String alert, String back) throws Exception {
		screen(alert);
		press("OK");
		screen(back);
	}

	/**
	 * Called with no titles, it asserts that the list is empty.
	 */
	private void list(String... titles) {
		List list = (List) screen("Safe");
		String[] shown = new String[list.size()];
		for (int i = 0; i < shown.length; i++)
			shown[i] = list.getString(i);
		assertArrayEquals(titles, shown);
	}

	private void add(String title, String content) throws Exception {
		press("New");
		screen("Safe - New Entry");
		fill(title, content);
		press("Ok");
	}

	private void view(int index, String title) throws Exception {
		select(index);
		// Sends SELECT_COMMAND, as the select key does on the list. This opens the entry screen,
		// titled "Safe - " plus the entry's title.
		onHost(() -> display().commandAction(List.SELECT_COMMAND, display().getCurrent()));
		screen("Safe - " + title);
	}

	private void login(String password) throws Exception {
		fill(password);
		press("Ok");
	}

	/**
	 * Sets the password "secret" on the welcome screen, then adds Bank and Mail, checking the list
	 * order after each addition.
	 */
	private void twoEntries() throws Exception {
		fill("secret", "secret");
		press("Ok");
		list();
		add("Bank", "PIN 1234");
		list("Bank");
		add("Mail", "m@example.org");
		list("Bank", "Mail");
	}

	private String content(int index, String title) throws Exception {
		view(index, title);
		// Reads the second item of the entry form as the content.
		String content = ((TextField) ((Form) display().getCurrent()).get(1)).getString();
		press("Back");
		return content;
	}

	@Test
	public void firstStartSetsThePassword() throws Exception {
		// Passwords that differ bring an alert and return to the welcome screen. Matching ones
		// open an empty list, and the restart then asks for the password instead.
		fill("secret", "other");
		press("Ok");
		dismiss("\"New Password\" and \"Verify Password\" are not equal.", "Safe - Welcome");
		fill("secret", "secret");
		press("Ok");
		list();
		start("Safe - Password");
	}

	@Test
	public void logInWithTheRightPasswordOnly() throws Exception {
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
			// ISO-8859-1 maps each byte to one char, so raw bytes can be searched as text. Neither
			// the plain content nor its hex form may appear in any store file.
			String stored = new String(Files.readAllBytes(store), "ISO-8859-1");
			assertFalse(stored.contains("PIN 1234") || stored.contains(new String(Hex.encode("PIN 1234".getBytes()))));
		}
	}

	@Test
	public void viewAnEntry() throws Exception {
		twoEntries();
		assertEquals("PIN 1234", content(0, "Bank"));
		assertEquals("m@example.org", content(1, "Mail"));
		list("Bank", "Mail");
	}

	@Test
	public void modifyAnEntry() throws Exception {
		twoEntries();
		view(1, "Mail");
		fill("Web", "pw 5678");
		press("Modify");
		list("Bank", "Web");
		assertEquals("pw 5678", content(1, "Web"));
		assertEquals("PIN 1234", content(0, "Bank"));
	}

	@Test
	public void deleteAnEntryAfterAsking() throws Exception {
		twoEntries();
		// The first Delete is cancelled from the confirmation screen, and the second is confirmed.
		// The remaining entry must still read correctly at index 0.
		select(0);
		press("Delete");
		Form form = (Form) screen("Safe - Delete entry");
		assertEquals("Do you really want delete the \"Bank\" entry?", ((StringItem) form.get(0)).getText());
		press("Cancel");
		list("Bank", "Mail");
		select(0);
		press("Delete");
		screen("Safe - Delete entry");
		press("Delete");
		list("Mail");
		assertEquals("m@example.org", content(0, "Mail"));
	}

	@Test
	public void changePasswordReencryptsEveryEntry() throws Exception {
		twoEntries();
		start("Safe - Password");
		press("Change Password");
		screen("Safe - Change Password");
		press("Cancel");
		screen("Safe - Password");
		press("Change Password");
		screen("Safe - Change Password");
		// Three attempts are made: a wrong old password, then mismatched new passwords, then
		// correct input. After the restart only the new password opens the entries, and their
		// contents are unchanged.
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
	public void exitEndsTheMidlet() throws Exception {
		twoEntries();
		// Holds a reference to the running MIDlet. After Exit, another MIDlet must be current and
		// the old one must have no context left.
		MIDlet safe = MIDletBridge.getCurrentMIDlet();
		press("Exit");
		assertNotSame(safe, MIDletBridge.getCurrentMIDlet());
		assertNull(MIDletBridge.getMIDletContext(safe));
	}
}
