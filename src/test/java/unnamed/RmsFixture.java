package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

/**
 * Gives a test a fresh, empty MicroEmulator record-store system (MemoryRecordStoreManager). With a
 * positive quota all stores together hold at most that many bytes, as on a phone; else the JVM's
 * free memory is the limit.
 */
public final class RmsFixture {
	/** The JAD properties that getAppProperty answers with. */
	public static final Hashtable appProperties = new Hashtable();
	/** Set when the MIDlet calls notifyDestroyed. */
	public static volatile boolean destroyed;
	/** The URLs of the MIDlet's platformRequest calls, which all answer false. */
	public static final Vector requests = new Vector();

	public static void install(final int quota) {
		// The static state is reset on each install so that nothing from an earlier test carries
		// over.
		destroyed = false;
		requests.removeAllElements();
		// Every opened store is kept here by name so the quota can count all of them. Opening the
		// same name again replaces its entry rather than counting it twice.
		final Hashtable stores = new Hashtable();
		final MemoryRecordStoreManager rms = new MemoryRecordStoreManager() {
			public RecordStore openRecordStore(String name, boolean create) throws RecordStoreNotFoundException {
				RecordStore rs = super.openRecordStore(name, create);
				stores.put(name, rs);
				return rs;
			}

			public void deleteRecordStore(String name) throws RecordStoreException {
				super.deleteRecordStore(name);
				// A deleted store no longer counts against the quota.
				stores.remove(name);
			}

			public int getSizeAvailable(RecordStoreImpl rs) {
				if (quota <= 0) {
					return super.getSizeAvailable(rs);
				}
				// The bytes used are measured by serialising every open store.
				ByteArrayOutputStream used = new ByteArrayOutputStream();
				try {
					for (Enumeration e = stores.elements(); e.hasMoreElements();) {
						((RecordStoreImpl) e.nextElement()).write(new DataOutputStream(used));
					}
				} catch (IOException e) {
					throw new IllegalStateException(e.toString());
				}
				// This goes negative once the stores exceed the quota.
				return quota - used.size();
			}
		};
		MIDletBridge.setMicroEmulator(new MicroEmulator() {
			public RecordStoreManager getRecordStoreManager() { return rms; }
			public Launcher getLauncher() { return null; }
			public String getAppProperty(String key) { return (String) appProperties.get(key); }
			public InputStream getResourceAsStream(String name) { return RmsFixture.class.getResourceAsStream(name); }
			public void notifyDestroyed(MIDletContext context) { destroyed = true; }
			public void destroyMIDletContext(MIDletContext context) { }
			// Returns 1, which grants every permission.
			public int checkPermission(String permission) { return 1; }
			public boolean platformRequest(String url) {
				requests.addElement(url);
				return false;
			}
		});
	}

}
