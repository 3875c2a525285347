/*
 * Wraps one RMS record store in which every record holds a single string, written with writeUTF as
 * a two-byte length followed by modified UTF-8. Callers open a store, then add records, list
 * stored strings by prefix, or replace the record whose string matches exactly, and finally close
 * it. Enumerations are unfiltered and unordered, and each one is destroyed before its method
 * returns.
 */
package app.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class SaveData {

	private RecordStore store = null;

	/**
	 * First tries to open an existing store and only creates one if that attempt throws. If both
	 * attempts fail, store keeps its previous value.
	 */
	public final void open(String name) {
		try {
			this.store = RecordStore.openRecordStore(name, false);
		} catch (Exception e) {
			try {
				this.store = RecordStore.openRecordStore(name, true);
			} catch (Exception err) {
			}
		}
	}

	public final void close() {
		if (this.store == null) {
			return;
		}
		try {
			this.store.closeRecordStore();
		} catch (Exception err) {
			err.printStackTrace();
		}
	}

	/**
	 * Reads the leading UTF string of every record and collects those that begin with prefix; an
	 * empty prefix matches every record. Records that cannot be fetched or decoded are skipped
	 * with a printed trace. If enumeration fails, an empty Vector is returned.
	 */
	public final Vector listNamesWithPrefix(String prefix) {
		RecordEnumeration en = null;

		DataInputStream reader = null;
		ByteArrayInputStream inputStream = null;

		Vector resultNames = new Vector();

		try {
			en = this.store.enumerateRecords(null, null, false);
		} catch (Exception err) {
			err.printStackTrace();
		}
		if (en == null) {
			return resultNames;
		}
		while (en.hasNextElement()) {
			String name=null;

			try {
				byte data[] = en.nextRecord();

				inputStream = new ByteArrayInputStream(data);
				reader = new DataInputStream(inputStream);
			} catch (Exception err) {
				err.printStackTrace();
				continue;
			}

			try {
				name = reader.readUTF();
				if (name.startsWith(prefix)) {
					resultNames.addElement(name);
				}
			} catch (IOException err) {
				err.printStackTrace();
			}

			inputStream.reset();
		}
		en.destroy();

		return resultNames;
	}

	/**
	 * Appends a new record. Records with the same content are not detected, so repeated calls
	 * store duplicates.
	 */
	public final void addRecord(String content) {
		DataOutputStream writer = null;
		ByteArrayOutputStream outputStream = null;
		try {
			outputStream = new ByteArrayOutputStream();
			writer = new DataOutputStream(outputStream);

			writer.writeUTF(content);
			writer.flush();

			byte data[] = outputStream.toByteArray();
			this.store.addRecord(data, 0, data.length);

			outputStream.reset();

			writer.close();
			outputStream.close();
		} catch (Exception err) {
			err.printStackTrace();
		}
	}

	/**
	 * Overwrites the first record whose stored string equals name with content, then stops. After
	 * this call that record holds content, so a later lookup by the old name no longer finds it.
	 * Records that fail to read or write are skipped, and the search goes on.
	 */
	public final void updateRecord(String content, String name) {
		RecordEnumeration en = null;
		DataOutputStream writer = null;
		DataInputStream reader = null;
		ByteArrayOutputStream outputStream = null;
		ByteArrayInputStream inputStream = null;

		try {
			en = this.store.enumerateRecords(null, null, false);
		} catch (Exception err) {
			err.printStackTrace();
		}
		if (en == null) {
			return;
		}
		while (en.hasNextElement()) {
			try {
				int id = en.nextRecordId();
				byte data[] = this.store.getRecord(id);

				inputStream = new ByteArrayInputStream(data);
				reader = new DataInputStream(inputStream);

				String saved = reader.readUTF();
				inputStream.reset();
				if (!saved.equals(name)) {
					continue;
				}

				outputStream = new ByteArrayOutputStream();
				writer = new DataOutputStream(outputStream);

				writer.writeUTF(content);
				writer.flush();

				data = outputStream.toByteArray();
				this.store.setRecord(id, data, 0, data.length);

				outputStream.reset();

				writer.close();
				outputStream.close();

				en.destroy();
				return;
			} catch (Exception err) {
				err.printStackTrace();
			}
		}
		en.destroy();
	}
}
