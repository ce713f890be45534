import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Resource packs and the saved record.
 *
 * A pack is a resource holding named entries, read with DataInputStream: a short count, then per
 * entry its name (writeUTF), its length (int) and its bytes. Multi-byte values inside the game's
 * data are big-endian, the same order readShort and writeShort use.
 */
public final class SaveStorage {
	
	static final String RECORD_STORE = "BallChainSave";
	
	/**
	 * The last pack read, by entry name, kept until releaseCache or until another pack is asked
	 * for.
	 */
	private static String cachedPak = null;
	private static Hashtable cache = null;
	
	/**
	 * Returns null when the pack has no entry of that name.
	 */
	public static final byte[] loadData(final String pak, final String name)
	{
		if (!pak.equals(cachedPak))
		{
			releaseCache();
			cache = new Hashtable();
			
			try {
				DataInputStream in = new DataInputStream(SaveStorage.class.getResourceAsStream(pak));
				
				for (int i = in.readShort(); i > 0; i--)
				{
					String entry = in.readUTF();
					byte[] data = new byte[in.readInt()];
					in.readFully(data);
					cache.put(entry, data);
				}
				in.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			cachedPak = pak;
		}
		
		return (byte[]) cache.get(name);
	}
	
	public static final Image loadImage(final String pak, final String name)
	{
		byte[] data = loadData(pak, name);
		return Image.createImage(data, 0, data.length);
	}
	
	public static final void releaseCache()
	{
		cachedPak = null;
		cache = null;
	}
	
	/**
	 * The game's single record, or null when none has been written yet.
	 */
	public static final byte[] readRecord()
	{
		try {
			RecordStore store = RecordStore.openRecordStore(RECORD_STORE, true);
			byte[] data = (store.getNumRecords() > 0) ? store.getRecord(1) : null;
			store.closeRecordStore();
			return data;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Replaces the record with data. The only record added is the first, which has ID 1.
	 */
	public static final void writeRecord(final byte[] data)
	{
		try {
			RecordStore store = RecordStore.openRecordStore(RECORD_STORE, true);
			
			if (store.getNumRecords() > 0)
			{
				store.setRecord(1, data, 0, data.length);
			}
			else
			{
				store.addRecord(data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public static final short readShort(final byte[] data, final int offset)
	{
		return (short) (((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF));
	}
	
	public static final void writeShort(final byte[] data, final int offset, final short value)
	{
		data[offset] = (byte) (value >> 8);
		data[offset + 1] = (byte) value;
	}
}
