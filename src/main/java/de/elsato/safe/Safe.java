/*
 * A MIDlet password safe that keeps titled text entries in the record store "safe", each field
 * encrypted with IDEA in CBC mode with padding and keyed by the hex-decoded global password. At
 * start, initialize counts the records in the store "md5": with none it asks for a new password,
 * and with one it asks for the existing password. The hex MD5 of the hex-decoded input is either
 * stored as that record or compared with it. Once the password is accepted, key holds it and
 * refreshSafeList decrypts every title into a sorted List whose positions map to record ids
 * through idDatabase. All screen actions arrive at commandAction, and every change to a record
 * store fires a listener callback that rebuilds the list.
 */
package de.elsato.safe;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordListener;
import javax.microedition.rms.RecordStore;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.engines.IDEAEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.modes.PaddedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Hex;

public class Safe extends MIDlet implements CommandListener,
		RecordListener {
	/**
	 * Maximum title length, used both as the TextField capacity and in the length checks before an
	 * entry is saved.
	 */
	final int titleLength = 30;

	/**
	 * Maximum content length, used both as the TextField capacity and in the length checks before
	 * an entry is saved.
	 */
	final int contentLength = 256;

	final int passwordLength = 256;

	/**
	 * Record id for each position of safeList after sorting: idDatabase[i] is the record behind
	 * list item i. Rebuilt by refreshSafeList.
	 */
	int[] idDatabase;

	private Display midletDisplay;

	private Command changePassword;

	private Command newEntry, exit, deleteEntry, ok, okpassword, okchangepassword, cancelchangepassword, cancel,
			back, modify, delete;

	private TextBox textBox;

	private List safeList = null;

	private String teststring;

	/**
	 * Record id of the entry opened through List.SELECT_COMMAND; modify deletes this id after
	 * writing the edited copy.
	 */
	private int seeID;

	private Form form;

	private TextField title, content, password, newPassword, verifyPassword, oldPassword;

	private Alert error;

	private boolean doneEncrypt = false;

	/**
	 * Replaced by a new cipher on every performEncrypt and performDecrypt call, so no cipher state
	 * carries over between calls.
	 */
	private BufferedBlockCipher cipher = null;

	/**
	 * The current password as typed; hex-decoding its bytes gives the IDEA key. It is set only
	 * after a password check passes.
	 */
	private String key;

        /**
         * Hex MD5 of the hex-decoded password, read from the md5 store. Null means no password has
         * been set yet, which sends okpassword to the setup branch in commandAction.
         */
        private String md5 = null;

	public Safe() {
		midletDisplay = Display.getDisplay(this);
	}

	// Encrypt a string with key
	private final byte[] performEncrypt(byte[] key, String plain) {
		// The plaintext bytes come from the platform default encoding; performDecrypt turns bytes
		// back into text with new String in the same way.
		byte[] plaintext = plain.getBytes();

		// PaddedBlockCipher pads the last block, so getOutputSize rounds up to whole 8-byte IDEA
		// blocks: a 5-byte plaintext yields one 8-byte block, and an 8-byte plaintext yields two.
		cipher = new PaddedBlockCipher(new CBCBlockCipher(
				new IDEAEngine()));
		int minSize = 0;
		KeyParameter kp = new KeyParameter(key);
		cipher.init(true, kp); // true defines encrypt

		minSize = cipher.getOutputSize(plaintext.length);
		byte[] enc = new byte[minSize];

		int length = cipher.processBytes(plaintext, 0, plaintext.length, enc, 0);

		try {
			// doFinal writes the padded final block after the bytes processBytes already wrote. On
			// CryptoException the message is printed and enc is returned as filled so far.
			cipher.doFinal(enc, length);
		} catch (CryptoException ce) {
			System.out.println("Exception: " + ce.toString());

		}
		return (enc);
	}

	// Decrypt a string with key
	private final String performDecrypt(byte[] key, byte[] cipher_text) {
		int minSize = 0;
		cipher = new PaddedBlockCipher(new CBCBlockCipher(
				new IDEAEngine()));
		KeyParameter kp = new KeyParameter(key);
		cipher.init(false, kp); // false defines decrypt

		// getOutputSize gives an upper bound for the decrypted length that still counts the
		// padding bytes, so the unused tail of out stays zero.
		minSize = cipher.getOutputSize(cipher_text.length);
		byte[] out = new byte[minSize];

		int length = cipher.processBytes(cipher_text, 0, cipher_text.length,
				out, 0);

		try {
			cipher.doFinal(out, length);
		} catch (CryptoException ce) {
			System.out.println("Exception: " + ce.toString());
		}
		// trim drops the zero bytes left in the oversized buffer, but it also strips any leading
		// or trailing spaces or control characters of the stored text itself.
		return new String(out).trim();
	}

	public void startApp() {
		initialize();

	}

	/**
	 * Chooses the opening screen from the number of records in store "md5". One record gives the
	 * login form with Change Password, none gives the setup form for a new password, and any other
	 * count shows neither form. The change-password Cancel command also reruns this to return to
	 * login.
	 */
	private void initialize() {
		try {
			RecordStore rs = RecordStore.openRecordStore("md5", true);
			rs.addRecordListener(this);
			int mode = rs.getNumRecords();
			if (mode == 1) {
				ByteArrayInputStream bin = new ByteArrayInputStream(rs
						.getRecord(1));
				DataInputStream din = new DataInputStream(bin);
				// The stored hash is loaded here so that commandAction can compare against it;
				// record 1 is the only record this store is given.
				md5 = din.readUTF();
				form = new Form("Safe - Password");
				password = new TextField("Enter Password:", null, passwordLength,
						TextField.PASSWORD);
				form.append(password);

				okpassword = new Command("Ok", Command.OK, 1);
				changePassword = new Command("Change Password", Command.SCREEN, 1);
				form.addCommand(okpassword);
				form.addCommand(changePassword);
				form.setCommandListener(this);
				midletDisplay.setCurrent(form);
			}
			if (mode == 0) {
				form = new Form("Safe - Welcome");
				StringItem welcome = new StringItem("Welcome:",
				"Please enter your new global password - don't forget it!");
				newPassword = new TextField("New Password:", null, passwordLength,
						TextField.PASSWORD);
				verifyPassword = new TextField("Verify Password:", null, passwordLength,
						TextField.PASSWORD);
				form.append(welcome);
				form.append(newPassword);
				form.append(verifyPassword);
				okpassword = new Command("Ok", Command.OK, 1);
				form.addCommand(okpassword);
				form.setCommandListener(this);
				midletDisplay.setCurrent(form);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			System.out.println("Error in MD5: " + e.toString());
			error = new Alert("Error", "MD5 error", null, AlertType.ERROR);
			error.setTimeout(Alert.FOREVER);
			midletDisplay.setCurrent(error, safeList);
		}

	}

	/**
	 * Rebuilds the main List from scratch: it decrypts every title in store "safe" with the
	 * current key, sorts the titles together with their record ids, and appends them. Each record
	 * listener callback calls this, so every add, change or delete rebuilds the list; key must be
	 * set first.
	 */
	private void refreshSafeList() {
		safeList = null;
		safeList = new List("Safe", List.IMPLICIT);

		// New Entry, Exit as commands of the SafeList
		newEntry = new Command("New", Command.SCREEN, 1);
		exit = new Command("Exit", Command.EXIT, 1);
		safeList.addCommand(newEntry);
		safeList.addCommand(exit);

		try {
			RecordStore rs = RecordStore.openRecordStore("safe", true);
			rs.addRecordListener(this);
			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			String[] localSafeList = new String[0];
			// With no records, both arrays stay empty and the list gets no items to index.
			if (re.numRecords() > 0) {
				idDatabase = new int[re.numRecords()];
				localSafeList = new String[re.numRecords()];
			}
			int count = 0, newid;
			while (re.hasNextElement()) {
				newid = re.nextRecordId();
				// count is the enumeration position, so idDatabase and localSafeList stay aligned
				// until bubblesort reorders both together.
				idDatabase[count] = newid;

				ByteArrayInputStream bin = new ByteArrayInputStream(rs
						.getRecord(newid));
				DataInputStream din = new DataInputStream(bin);
				// Only the first UTF string, the hex of the title ciphertext, is read; the content
				// field is not touched here.
				String e_title = din.readUTF();
				byte[] title = Hex.decode(e_title.getBytes());
				String s_title = performDecrypt(Hex.decode(key.getBytes()),
						title);
				localSafeList[count] = s_title;
				count++;
			}
			rs.closeRecordStore();
			// Sorting the ids along with the titles keeps idDatabase[i] matched to list item i
			// after reordering.
			bubblesort(localSafeList, idDatabase);
			for (int i = 0; i < localSafeList.length; i++)
				safeList.append(localSafeList[i], null);
		} catch (Exception e) {
			System.out.println("Error in refreshSafeList: " + e.toString());
			error = new Alert("Error", "Database error", null, AlertType.ERROR);
			error.setTimeout(Alert.FOREVER);
			midletDisplay.setCurrent(error, safeList);
		}
		// Delete is offered only when there is at least one entry to select.
		if (safeList.size() > 0) {
			deleteEntry = new Command("Delete", Command.SCREEN, 1);
			safeList.addCommand(deleteEntry);
		}
		safeList.setCommandListener(this);
	}

	/**
	 * Sorts in ascending String.compareTo order, which compares char values so uppercase comes
	 * before lowercase, and mirrors each swap into id. switches holds the position of the last
	 * swap, so the next pass stops there. Example: in {"b","a","c"} with id {5,3,7}: the first
	 * pass swaps at i=1, giving {"a","b","c"} and {3,5,7} with c=1; the second pass runs no i
	 * because 1 < 1 is false, c=0, and the loop ends.
	 */
	private void bubblesort(String in[], int id[]) {
		// bubblesort :-)
		int switches = in.length, c;
		do {
			c = 0;
			for (int i = 1; i < switches; i++) {
				if (0 < in[i - 1].compareTo(in[i])) {
					c = i;
					String switchitem1 = in[i - 1];
					in[i - 1] = in[i];
					in[i] = switchitem1;

					int switchitem2 = id[i - 1];
					id[i - 1] = id[i];
					id[i] = switchitem2;

				}
			}
			switches = c;
		} while (switches != 0);
	}

	public void pauseApp() {
	}

	/**
	 * Ignores unconditional and only tells the platform that the MIDlet has finished.
	 */
	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}

	/**
	 * Shows an empty title and content form. Its Ok and Cancel commands are new objects each time,
	 * and commandAction matches them by identity.
	 */
	private void newEntry() {
		form = new Form("Safe - New Entry");

		title = new TextField("Title", null, titleLength, TextField.ANY);
		content = new TextField("Content", null, contentLength, TextField.ANY);
		form.append(title);
		form.append(content);

		ok = new Command("Ok", Command.OK, 1);
		cancel = new Command("Cancel", Command.CANCEL, 1);
		form.addCommand(ok);
		form.addCommand(cancel);
		form.setCommandListener(this);
		midletDisplay.setCurrent(form);
	}

	/**
	 * Appends one new record made of two UTF strings: the hex text of the encrypted title, then
	 * that of the encrypted content. Callers must have set key. addRecord fires recordAdded, which
	 * rebuilds the list.
	 */
	private void writeRecord(SafeElement newElement) throws Exception {
		try {
			RecordStore rs = RecordStore.openRecordStore("safe", true);
			rs.addRecordListener(this);

			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bout);
			// Encrypt Element here
			// Code a string to a hex stream +
			// code it to a new string +
			// code hex stream back to a hex stream +
			// write it

			byte[] s_title = performEncrypt(Hex.decode(key.getBytes()), newElement
					.getTitle());
			// Hex encoding keeps the ciphertext as ASCII text that writeUTF can store; readers
			// reverse it with Hex.decode.
			out.writeUTF(new String(Hex.encode(s_title)));

			byte[] s_content = performEncrypt(Hex.decode(key.getBytes()), newElement
					.getContent());
			out.writeUTF(new String(Hex.encode(s_content)));

			byte[] b = bout.toByteArray();
			rs.addRecord(b, 0, b.length);
			rs.closeRecordStore();
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Removes one record by id, and any failure, such as an unknown id, is silently ignored. A
	 * successful delete fires recordDeleted, which rebuilds the list.
	 */
	private void deleteRecord(int deleteID) {
		try {
			RecordStore rs = RecordStore.openRecordStore("safe", true);
			rs.addRecordListener(this);
			rs.deleteRecord(deleteID);
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Reads and decrypts both fields of one record. Returns null if opening, reading or decoding
	 * throws.
	 */
	private SafeElement getRecord(int getID) {
		SafeElement seeElement = null;
		try {
			RecordStore rs = RecordStore.openRecordStore("safe", true);
			rs.addRecordListener(this);
			ByteArrayInputStream bin = new ByteArrayInputStream(rs.getRecord(getID));
			DataInputStream din = new DataInputStream(bin);

			// Decrypt it
			seeElement = new SafeElement(performDecrypt(Hex
					.decode(key.getBytes()), Hex.decode(din.readUTF()
					.getBytes())), performDecrypt(Hex.decode(key.getBytes()), Hex
					.decode(din.readUTF().getBytes())));
			rs.closeRecordStore();
		} catch (Exception e) {
		}
		return seeElement;
	}

	/**
	 * All three listener callbacks rebuild the whole list and ignore which record or store
	 * changed.
	 */
	public void recordAdded(RecordStore rs, int newid) {
		refreshSafeList();
	}

	public void recordChanged(RecordStore rs, int newid) {
		refreshSafeList();
	}

	public void recordDeleted(RecordStore rs, int newid) {
		refreshSafeList();
	}

	/**
	 * Dispatches on command identity with independent if blocks rather than else-if, so each
	 * command object must belong to just one branch. Commands are created anew whenever their
	 * screen is built, so only the newest instance of each is matched.
	 */
	public void commandAction(Command c, Displayable d) {
		if (c == exit) {
			destroyApp(true);
		}
		if (c == okpassword) { 
			// md5 null means setup: the new password is confirmed, hashed, stored as record 1 of
			// "md5", and used as key.
			if (md5 == null) {
				if (newPassword.getString().equals(verifyPassword.getString())) {
					// Make md5
					byte[] paraInput=Hex.decode(newPassword.getString());
					Digest md5AlgoEncrypt = new MD5Digest();
					md5AlgoEncrypt.update(paraInput, 0, paraInput.length);
					byte[] mdOutput = new byte[md5AlgoEncrypt.getDigestSize()];
					md5AlgoEncrypt.doFinal(mdOutput, 0);
					md5=new String(Hex.encode(mdOutput));
					
					key = newPassword.getString();
					try {
						RecordStore rs = RecordStore.openRecordStore("md5", true);
						rs.addRecordListener(this);
						ByteArrayOutputStream bout = new ByteArrayOutputStream();
						DataOutputStream out = new DataOutputStream(bout);
						out.writeUTF(md5);
						byte[] b = bout.toByteArray();
						rs.addRecord(b, 0, b.length);
						rs.closeRecordStore();
						refreshSafeList();
						midletDisplay.setCurrent(safeList);
					} catch (Exception e) {
						System.out.println("Error in command==okpassword: " + e.toString());
						error = new Alert("Error", "Database error", null, AlertType.ERROR);
						error.setTimeout(Alert.FOREVER);
						refreshSafeList();
						midletDisplay.setCurrent(error, safeList);
					}
				} else {
					error = new Alert("Error", "\"New Password\" and \"Verify Password\" are not equal.", null, AlertType.ERROR);
					error.setTimeout(Alert.FOREVER);
					midletDisplay.setCurrent(error, form);
				}
			} else {
				// Login: the typed password goes through the same hex decode and MD5, and the
				// result must match the stored hex digest before key is set and the list shown.
				byte[] paraInput=Hex.decode(password.getString());
				Digest md5AlgoTest = new MD5Digest();
				md5AlgoTest.update(paraInput, 0, paraInput.length);
				byte[] mdOutput = new byte[md5AlgoTest.getDigestSize()];
				md5AlgoTest.doFinal(mdOutput, 0);
				if (md5.equals(new String(Hex.encode(mdOutput)))) {
					key = password.getString();
					refreshSafeList();
					midletDisplay.setCurrent(safeList);
					
				} else {				
					error = new Alert("Error", "Password incorrect. Retry.", null, AlertType.ERROR);
					error.setTimeout(Alert.FOREVER);
					midletDisplay.setCurrent(error, form);
				}
			}
		}
		if (c == changePassword) {
			form = new Form("Safe - Change Password");
			StringItem warning = new StringItem("Warning:",
					"Please enter your old and your new global password - don't forget it!\nPlease standby while reencrypting ...");
			oldPassword = new TextField("Old Password:", null, passwordLength,
					TextField.PASSWORD);
			newPassword = new TextField("New Password:", null, passwordLength,
					TextField.PASSWORD);
			verifyPassword = new TextField("Verify Password:", null, passwordLength,
					TextField.PASSWORD);
			form.append(warning);
			form.append(oldPassword);
			form.append(newPassword);
			form.append(verifyPassword);
			okchangepassword = new Command("Ok", Command.OK, 1);
			cancelchangepassword = new Command("Cancel", Command.CANCEL, 1);
			form.addCommand(okchangepassword);
			form.addCommand(cancelchangepassword);
			form.setCommandListener(this);
			midletDisplay.setCurrent(form);
		}
		// Change password: the old password must hash to md5 and the two new entries must match.
		// Then every record is decrypted with the old key and rewritten with the new one, and only
		// after that is the stored hash replaced.
		if (c == okchangepassword) {
			byte[] paraInput=Hex.decode(oldPassword.getString());
			Digest md5AlgoTest = new MD5Digest();
			md5AlgoTest.update(paraInput, 0, paraInput.length);
			byte[] mdOutput = new byte[md5AlgoTest.getDigestSize()];
			md5AlgoTest.doFinal(mdOutput, 0);
			if (md5.equals( new String(Hex.encode(mdOutput)))) {
				if (newPassword.getString().equals(verifyPassword.getString())) {
					// key is set to the old password here because Change Password is offered on
					// the login form, where no successful login has set key yet.
					key = oldPassword.getString();
					try {
						RecordStore rs = RecordStore.openRecordStore("safe", true);
						rs.addRecordListener(this);
						RecordEnumeration re = rs.enumerateRecords(null, null, false);
						int newid;
						while (re.hasNextElement()) {
							newid = re.nextRecordId();
							
							ByteArrayInputStream bin = new ByteArrayInputStream(rs
									.getRecord(newid));
							DataInputStream din = new DataInputStream(bin);
							String e_title = din.readUTF();
							String e_content = din.readUTF();
							byte[] title = Hex.decode(e_title.getBytes());
							String s_title = performDecrypt(Hex.decode(key.getBytes()),title);
							System.out.println("Title: " + s_title);
							byte[] content = Hex.decode(e_content.getBytes());
							String s_content = performDecrypt(Hex.decode(key.getBytes()),content);
							
				            ByteArrayOutputStream bout = new ByteArrayOutputStream();
				            DataOutputStream out = new DataOutputStream(bout);
				            
				            title = performEncrypt(Hex.decode(newPassword.getString().getBytes()),s_title);
				            out.writeUTF(new String(Hex.encode(title)));
				            content = performEncrypt(Hex.decode(newPassword.getString().getBytes()),s_content);
				            out.writeUTF(new String(Hex.encode(content)));
				            
				            byte[] b = bout.toByteArray();
				    		// setRecord overwrites the record in place, so its record id and its
				    		// position in idDatabase are kept.
				    		rs.setRecord(newid, b, 0, b.length);
						}
						rs.closeRecordStore();
					} catch (Exception e) {
						System.out.println("Error in command==okchangepassword: " + e.toString());
						error = new Alert("Error", "Database error", null,
								AlertType.ERROR);
						error.setTimeout(Alert.FOREVER);
						midletDisplay.setCurrent(error, form);
						// Returning here skips the hash update below, so md5 and key still hold
						// the old password.
						return;
					}
					// Make md5
					key=newPassword.getString();
					paraInput=Hex.decode(newPassword.getString());
					md5AlgoTest = new MD5Digest();
					md5AlgoTest.update(paraInput, 0, paraInput.length);
					mdOutput = new byte[md5AlgoTest.getDigestSize()];
					md5AlgoTest.doFinal(mdOutput, 0);
					md5 = new String(Hex.encode(mdOutput));
					
					try {
						RecordStore rs = RecordStore.openRecordStore("md5", true);
						rs.addRecordListener(this);
						ByteArrayOutputStream bout = new ByteArrayOutputStream();
			            DataOutputStream out = new DataOutputStream(bout);
			            out.writeUTF(md5);
			            byte[] b = bout.toByteArray();
			            // Record 1 is overwritten rather than added, so the md5 store still has
			            // one record and initialize keeps choosing the login branch.
			            rs.setRecord(1, b, 0, b.length);
			            rs.closeRecordStore();
						midletDisplay.setCurrent(safeList);
					} catch (Exception e) {
						System.out.println("Error in command==okchangepassword md5:" + e.toString());
						error = new Alert("Error", "Database error", null, AlertType.ERROR);
						error.setTimeout(Alert.FOREVER);
						midletDisplay.setCurrent(error, form);
					}
					midletDisplay.setCurrent(safeList);
				} else {
					error = new Alert("Error", "\"New Password\" and \"Verify Password\" not equal. Retry.", null, AlertType.ERROR);
					error.setTimeout(Alert.FOREVER);
					midletDisplay.setCurrent(error, form);
				}
			} else {
				error = new Alert("Error", "Old Password incorrect. Retry.", null, AlertType.ERROR);
				error.setTimeout(Alert.FOREVER);
				midletDisplay.setCurrent(error, form);
			}
		}
		// Cancel reruns initialize, which rebuilds the login form from the stored hash.
		if (c==cancelchangepassword) {
			initialize();
		}
		if (c == newEntry) {
			newEntry();
		}
		if (c == deleteEntry) {
			// The selected list position maps to a record id through idDatabase; getRecord
			// decrypts it so that the confirmation can show the title.
			SafeElement record = getRecord(idDatabase[safeList.getSelectedIndex()]);
			form = new Form("Safe - Delete entry");
			StringItem warning = new StringItem("Warning:",
					"Do you really want delete the \"" + record.getTitle()
							+ "\" entry?");
			form.append(warning);
			cancel = new Command("Cancel", Command.CANCEL, 1);
			delete = new Command("Delete", Command.SCREEN, 1);
			form.addCommand(cancel);
			form.addCommand(delete);
			form.setCommandListener(this);
			midletDisplay.setCurrent(form);
		}
		if (c == delete) {
			// The list selection is unchanged since the confirmation form opened, so the same
			// index gives the same id; the delete's listener callback then rebuilds safeList.
			deleteRecord(idDatabase[safeList.getSelectedIndex()]);
			midletDisplay.setCurrent(safeList);
		}
		if (c == ok) {
			try {
				SafeElement newElement = new SafeElement(title.getString(), content
						.getString());
				// Lengths are checked against the same limits as the TextField capacities. Both
				// limits are tested, and when both fail, the content alert replaces the title
				// alert.
				if ((newElement.getTitle().length() <= titleLength)
						&& (newElement.getContent().length() <= contentLength)) {
					writeRecord(newElement);
					midletDisplay.setCurrent(safeList);
				} else {
					// Show error
					if (newElement.getTitle().length() > titleLength) {
						error = new Alert("Error",
								"Title length is to long. Maximum "
										+ titleLength + " characters.", null,
								AlertType.ERROR);
						error.setTimeout(Alert.FOREVER);
						midletDisplay.setCurrent(error, form);
					}
					if (newElement.getContent().length() > contentLength) {
						error = new Alert("Error",
								"Content length is to long. Maximum "
										+ contentLength + " characters.", null,
								AlertType.ERROR);
						error.setTimeout(Alert.FOREVER);
						midletDisplay.setCurrent(error, form);
					}
				}
			} catch (Exception e) {
				System.out.println("Error in command==ok: " + e.toString());
				error = new Alert("Error", "Database error", null, AlertType.ERROR);
				error.setTimeout(Alert.FOREVER);
				midletDisplay.setCurrent(error, form);
			}
		}
		if (c == cancel) {
			midletDisplay.setCurrent(safeList);
		}
		// An implicit List selection opens the entry; seeID records which record is shown so that
		// Modify can replace it.
		if (c == List.SELECT_COMMAND) {
			try {
				RecordStore rs = RecordStore.openRecordStore("safe", true);
				rs.addRecordListener(this);
				seeID = idDatabase[safeList.getSelectedIndex()];

				ByteArrayInputStream bin = new ByteArrayInputStream(rs
						.getRecord(seeID));
				DataInputStream din = new DataInputStream(bin);

				// Decrypt it
				SafeElement see = new SafeElement(performDecrypt(Hex
						.decode(key.getBytes()), Hex.decode(din.readUTF()
						.getBytes())), performDecrypt(Hex.decode(key.getBytes()),
						Hex.decode(din.readUTF().getBytes())));

				// The title and content fields are reused for the edit form, so Modify reads the
				// values the user changed here.
				form = new Form("Safe - " + see.getTitle());
				title = new TextField("Title", see.getTitle(), titleLength,
						TextField.ANY);
				content = new TextField("Content", see.getContent(),
						contentLength, TextField.ANY);
				form.append(title);
				form.append(content);

				back = new Command("Back", Command.BACK, 1);
				modify = new Command("Modify", Command.SCREEN, 1);
				form.addCommand(back);
				form.addCommand(modify);
				form.setCommandListener(this);
				midletDisplay.setCurrent(form);
			} catch (Exception e) {
				System.out.println("Error in ->: " + e.toString());
				error = new Alert("Error", "Database error", null, AlertType.ERROR);
				error.setTimeout(Alert.FOREVER);
				midletDisplay.setCurrent(error, safeList);
			}
		}
		if (c == back) {
			midletDisplay.setCurrent(safeList);
		}
		// Modify writes the edited entry as a new record and then deletes the old one by seeID, so
		// the entry gets a new record id. If the write throws, the delete is skipped and the old
		// record is kept.
		if (c == modify) {
			SafeElement modifiedElement = new SafeElement(title.getString(), content
					.getString());
			if ((modifiedElement.getTitle().length() <= titleLength)
					&& (modifiedElement.getContent().length() <= contentLength)) {
				try {
					writeRecord(modifiedElement);
					deleteRecord(seeID);
					midletDisplay.setCurrent(safeList);
				} catch (Exception e) {
					System.out.println("Error in command==modify: " + e.toString());
					error = new Alert("Error", "Database error", null, AlertType.ERROR);
					error.setTimeout(Alert.FOREVER);
					midletDisplay.setCurrent(error, form);
				}
			} else {
				// Show error
				if (modifiedElement.getTitle().length() > titleLength) {
					error = new Alert("Error",
							"Title length is to long. Maximum "
									+ titleLength + " characters.", null,
							AlertType.ERROR);
					error.setTimeout(Alert.FOREVER);
					midletDisplay.setCurrent(error, form);
				}
				if (modifiedElement.getContent().length() > contentLength) {
					error = new Alert("Error",
							"Content length is to long. Maximum "
									+ contentLength + " characters.", null,
							AlertType.ERROR);
					error.setTimeout(Alert.FOREVER);
					midletDisplay.setCurrent(error, form);
				}
			}
		}
	}
}
