import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import net.rim.device.api.compress.ZLibInputStream;

/**
 * Loads and caches binary resources, either from single JAR entries or
 * from aggregate files that hold several resources behind a table of contents.
 *
 * Resources are identified by packed int IDs: the low 15 bits hold the
 * resource index, bit 0x20000000 marks a resource inside an aggregate and
 * bits 16-23 then hold the aggregate index (0xff selects the aggregate of
 * the current locale).
 */
public class ResourceLoader {

	public static final int AGGREGATE_MASK = 0x00ff0000; // mask to extract aggregate index
	public static final int AGG_ENTRY_MASK = 0x00007fff; // mask to extract entry/resource index
	private static final int AGG_ENTRY_MASK_CACHEABLE = 0x40000000; // keeps the resource cached in uncacheAll
	private static final int AGG_IN_AGGREGATE_FLAG = 0x20000000; // mark resource is inside aggregate

	/**
	 * -1 means the length is unknown, and loadBytes then reads until end of stream.
	 */
	public static int dataSize;
	public static boolean numericStrings;
	public static boolean noCache;
	public static int loadIndex;
	public static int loadCount;
	public static boolean paused;

	/**
	 * Holds only the 15-bit index; openResourceStream compares against it to avoid reopening the
	 * same aggregate.
	 */
	public static int currentAggregate;
	/**
	 * Byte position in the aggregate file from its start; forward skips are computed from it.
	 */
	public static int aggregatePos;
	public static int[] aggregateIds;
	/**
	 * Has one more slot than aggregateIds: the last slot is the end of the final resource, so
	 * every size is the next offset minus this one.
	 */
	public static int[] aggregateOffsets;
	public static DataInputStream aggregateStream;

	/**
	 * Non-null after openResourceStream only for aggregate entries; loadBytes then takes the
	 * buffer instead of rereading the stream.
	 */
	public static byte[] lastData;

	private static byte[] readBuffer = new byte[128];
	/**
	 * Keys are the low 15 bits of an id, so ids differing only in aggregate or flag bits share one
	 * slot.
	 */
	public static Hashtable cache = new Hashtable();

	public static String[] names;
	public static String[] descriptions;
	public static int[] resIds;
	public static int[] indexTable;
	public static int currentLocale;

	/**
	 * Reads the index table and the locale list from the init resource.
	 */
	public static void init() {
		try {
			prepare();

			DataInputStream dis = openResourceStream(539166422);

			// A count comes first, then the link targets that loadBytes and openStream use for
			// type 0x06 ids.
			indexTable = new int[dis.readInt()];
			for (int i=0; i<indexTable.length; i++) {
				indexTable[i] = dis.readInt();
			}

			int cnt = dis.readUnsignedByte(); // num locales
			names = new String[cnt];
			descriptions = new String[cnt];
			resIds = new int[cnt];

			for (int i=0; i<cnt; i++) {
				names[i] = dis.readUTF(); // locale name
				descriptions[i] = dis.readUTF();
				resIds[i] = dis.readInt(); // locale aggregate
			}

			closeStream(dis);

		} catch (IOException ex) {
			logError(ex, "Cannot read INIT_DATA", 539166422);
		}
	}

	/**
	 * Selects the locale with the given name, or -1 for "multi", and clears the cache.
	 * An unknown name selects locale 0.
	 */
	public static void selectLocale(final String select) {
		// Cache keys ignore the locale, so the cache is cleared afterwards; otherwise strings of
		// the previous locale would keep being served.
		if ("multi".equals(select)) {
			currentLocale = -1;
		} else {
			currentLocale = names.length;
			// Scans down from the last entry and stops at 0 without comparing it, so a name that
			// matches nothing leaves locale 0.
			while (--currentLocale > 0 && !names[currentLocale].equals(select)) {}
		}

		// clear caches
		ResourceLoader.clearCache();
	}

	/**
	 * Loads a resource given its ID. If the ID represents a link,
	 * the resource from the link is loaded. Resources of the locale aggregate
	 * are taken from the current locale.
	 *
	 * @param id    ID of the resource
	 * @return byte array with resource data, or null if it is not present
	 */
	public static byte[] loadBytes(int id) {
		byte[] data = null;

		// Ids with bits 24-28 equal to 0x06 are links: the low 15 bits index indexTable, whose
		// entry is the real id.
		if ((id & 0x1f000000) == 0x06000000) {
			id = indexTable[id & 0x7FFF];
		}

		Object o = getCached(id);
		// Only a byte[] hit is returned; a cached String falls through and the bytes are loaded
		// again.
		if (o instanceof byte[]) return (byte[]) o;

		DataInputStream dis = openResourceStream(id);
		if (dis == null) return null;

		try {
			// Aggregate entries were already read in full into lastData, so the stream only needs
			// closing.
			if (lastData != null) {
				data  = lastData;
				closeStream(dis);
			} else
			if (dataSize >= 0) {
				data = StreamHelper.readBytes(dis, dataSize);
			} else {
				// JAR entries have no known length, so they are read in 128-byte chunks until end
				// of stream.
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				int r = 0;
				while ((r = dis.read(readBuffer)) != -1) {
					baos.write(readBuffer, 0, r);
				}
				data = baos.toByteArray();
				baos.close();
				closeStream(dis);
			}

			cache(id, data);
			return data;

		} catch (IOException ex) {
			logError(ex, "Cannot get resource", id);
		}
		// Reached only after an IOException; nothing is cached on this path.
		return data;
	}

	/**
	 * Creates a stream for a resource. If the ID represents a link,
	 * the resource from the link is opened. Cached data is served from memory.
	 *
	 * @param id id of the resource
	 * @return DataInputStream, or null if the resource is not present
	 */
	public static DataInputStream openStream(int id) {
		if ((id & 0x1f000000) == 0x06000000) {
			id = indexTable[id & 0x7FFF];
		}

		Object o = getCached(id);
		if (o instanceof byte[]) {
			// Mirrors the state openResourceStream leaves for aggregate entries, so callers see
			// the same fields for cached data.
			lastData = (byte[]) o;
			dataSize = lastData.length;
			return new DataInputStream(new ByteArrayInputStream(lastData));
		}

		return openResourceStream(id);
	}

	/**
    * Opens a stream for the given packed ID.
    * @param id packed int
    * @return DataInputStream or null, if resource does not exist
    */
   private static DataInputStream openResourceStream(int id) {
	   // Reset first so that a buffer left by an earlier call is never taken as this resource's
	   // data.
	   dataSize = -1;
	   lastData = null;

		try {
			// get resource from aggregate
			if ((id & AGG_IN_AGGREGATE_FLAG) != 0) {
				// Example: id 0x20030005 gives aggregate 3 and entry 5.
				int aggIndex = (id & AGGREGATE_MASK) >>> 16;
				int resIndex = id & AGG_ENTRY_MASK;

				// resource from locale-dependent aggregate
				if (aggIndex == 0xff) {
					// 0xff resolves through the selected locale; -1 is not an index of resIds, so
					// the resource is then treated as not present.
					if (currentLocale < 0) return null;
					aggIndex = resIds[currentLocale] & AGG_ENTRY_MASK;
				}

				// open aggregate holding the resource
				if (aggIndex != currentAggregate) {
					openAggregate(aggIndex);
				}

				// find resource
				int resNr = aggregateIds.length;

				// Searches from the last entry; resIndex has to be present in the TOC for the
				// offsets below to be read.
				while (--resNr >= 0) {
				   if ((aggregateIds[resNr] & AGG_ENTRY_MASK) == resIndex) {
				      break;
				   }
				}
				int start = aggregateOffsets[resNr];
				// Size is the distance to the next entry's start; the extra final slot closes the
				// last entry.
				int size = aggregateOffsets[resNr + 1] - start;

				// reopen, if position is already past the resource
				if (start < aggregatePos) {
					// The stream only reads forward, so an earlier entry needs a fresh open, which
					// leaves the position just after the TOC.
					openAggregate(aggIndex);
				}

				int skip = start - aggregatePos;
				if (skip > 0) {
					long remaining = skip;
					do {
						// skip may consume fewer bytes than asked, so it repeats until the full
						// distance is gone.
						remaining -= aggregateStream.skip(remaining);
					} while (remaining > 0L);
				}
				if (size == 0) {
					lastData = new byte[1]; // an empty entry is returned as a single zero byte
				} else {
					lastData = StreamHelper.readBytes(aggregateStream, size);
				}
			    final DataInputStream dis = new DataInputStream(new ByteArrayInputStream(lastData));
				// The next request in this aggregate can skip forward from the end of this entry.
				aggregatePos = aggregateOffsets[resNr + 1];
				return dis;
			}

			// JAR entries are named by the lowercase hex of the 15-bit index, so index 0x1ab opens
			// /1ab.
			String resName = "/" + Integer.toHexString(id & AGG_ENTRY_MASK);
			// The name is absolute, so it resolves from the root whatever class supplies the
			// loader.
			InputStream is = resName.getClass().getResourceAsStream(resName);

			// De-compress ZLib data
			if (isCompressed(id & AGG_ENTRY_MASK)) {
				// Compressed entries carry an 8-byte prefix before the zlib data.
				is.skip(8);
				is = new ZLibInputStream(is);
			}

			if (is == null) return null;
			return new DataInputStream(is);

		} catch (IOException ex) {
			return null;

		} catch (OutOfMemoryError res) {
			// force free of all cached resources
			if (cache.size() >0) {
				// Frees every cached resource and retries once; with the cache already empty the
				// error is rethrown instead.
				clearCache();
				return openResourceStream(id);
			}
			throw res;
		}
	}

    /**
     * Closes the given stream.
     */
    public static void closeStream(DataInputStream dis) throws IOException {
    	dis.close();
    }

	/**
	 * Opens a new aggregate. The TOC is read into int arrays
	 * and the stream is left positioned after it.
	 * @param id id of the aggregate
	 */
	public static void openAggregate(int id) {
		try {
			if (aggregateStream != null) aggregateStream.close();

			// Only the 15-bit index is kept, so ids carrying type bits open the same aggregate.
			currentAggregate = id & AGG_ENTRY_MASK;

			// Going through openStream serves an aggregate file that is cached from memory.
			aggregateStream = openStream(currentAggregate);

			// Header word: bit 0x8000 means ids run consecutively from a stored start, bit 0x4000
			// means offsets are 4-byte ints.
			int flag = aggregateStream.readUnsignedShort();
			boolean packed = (flag & 0x8000) != 0;
			boolean longOffsets = (flag & 0x4000) != 0;

			int cnt = aggregateStream.readUnsignedShort();
			aggregateIds = new int[cnt];
			aggregateOffsets = new int[cnt + 1];

			// calculate position
			aggregatePos = 4 + cnt * 2 + 4;
			// TOC size: 4 header bytes, 2 per offset and a 4-byte end offset; long offsets add 2
			// each. Example: 10 unpacked entries with short offsets end at 4+20+4+20 = 48.
			if (longOffsets) aggregatePos += cnt * 2;

			int s = 0;
			if (packed) {
				s = aggregateStream.readUnsignedShort();
				aggregatePos += 2;
			}

			for (int i=0; i< aggregateIds.length; i++) {
				if (packed) {
					aggregateIds[i] = s + i;
				} else {
					aggregateIds[i] = aggregateStream.readUnsignedShort();
					aggregatePos += 2;
				}
				// Stored ids take the packed form (aggregate index plus in-aggregate flag);
				// lookups compare only the low 15 bits.
				aggregateIds[i] |= currentAggregate << 16 | 0x20000000;
				aggregateOffsets[i] = longOffsets ? aggregateStream.readInt() : aggregateStream.readUnsignedShort();
			}

			// The end offset is always a 4-byte int, whatever width the other offsets have.
			aggregateOffsets[aggregateOffsets.length-1] = aggregateStream.readInt();

		} catch (IOException ex) {

			logError(ex, "Aggregate TOC seems corrupt", id);
		}
	}

   public static String getString(final int id) {
	   // With numericStrings set, strings of the locale aggregate come back as their decimal id
	   // instead of text.
	   if (numericStrings && (id & AGG_IN_AGGREGATE_FLAG) != 0 && ((id & AGGREGATE_MASK) >>> 16) == 0xff) {
		   return String.valueOf(id);
	   }
	   if (id == 0 || id == 0x7FFF) return null; // ids that denote no string

		try {
			Object o = getCached(id);
			if (o instanceof String) return (String) o;

			byte[] bytes;
			// A byte[] cached by loadBytes is decoded and replaced by the String under the same
			// key.
			if (o instanceof byte[]) {
				bytes = (byte[]) o;
			} else {
				bytes = loadBytes(id);
			}
			String s;
			// Matches the one-byte buffer openResourceStream returns for an empty aggregate entry.
			if (bytes.length == 1 && bytes[0] == 0) {
				s = ""; // a single zero byte stands for the empty string
			} else {
				s = new String(bytes, "UTF-8");
			}
			cache(id, s);
			return s;

		} catch (Exception ex) {
			logError(ex, "Cannot read String", id);
			return null;
		}
	}



	public static int[] loadKeyset(int id) {
		// Type 0x05: a stored list, a short count followed by that many int ids.
		if ((id & 0x1f000000) == 0x05000000) {
			try {
				DataInputStream dos = openStream(id);
				int[] s = StreamHelper.readIntArray(dos);
				closeStream(dos);
				return s;

			} catch (Exception ex) {
				logError(ex, "Cannot load keyset", id);
			}
		}

		// Type 0x08: every id in that aggregate's TOC, copied so later openAggregate calls do not
		// change the returned array.
		if ((id & 0x1f000000) == 0x08000000) {
			openAggregate(id);
			int[] s = new int[aggregateIds.length];
			System.arraycopy(aggregateIds, 0, s, 0, aggregateIds.length);
			return s;
		}
		// Any other id is a keyset made of itself.
		return new int[] {id};
	}

	/**
	 * Loads several resources in order and returns them by array.
	 * Waits while loading is paused and yields on every 5th resource.
	 * @param array array with ids to load
	 * @return array with the data of the resources
	 */
	public static byte[][] loadBytesArray(int[] array) {
		byte[][] resources = new byte[array.length][];
		// Progress is exposed through these statics while the loop runs.
		loadCount = array.length;
		loadIndex = 0;
		while (loadIndex < array.length) {
			// Polls every 100 ms; the loop only continues once paused is cleared elsewhere.
			while (paused) {MiscUtils.sleep(100L);}

			resources[loadIndex] = loadBytes(array[loadIndex]);

			// Yields after items 0, 5, 10 and so on, giving other threads time during long loads.
			if (loadIndex % 5 == 0) Thread.yield();
			loadIndex++;
		}
		return resources;
	}

	public static void uncacheAll(final int[] keys) {
		for (int k=0; k<keys.length; k++) {
			// Ids with bit 0x40000000 stay cached.
			if ((keys[k] & AGG_ENTRY_MASK_CACHEABLE) == 0) uncache(keys[k]);
		}
	}

	public static void uncache(int k) {
		cache.remove(new Integer(AGG_ENTRY_MASK & k));
	}

	public static void clearCache() {
		cache.clear();
	}

	private static Object getCached(int k) {
		final Integer key = new Integer(AGG_ENTRY_MASK & k);
		// With noCache set nothing new is stored, and an existing entry is dropped on its first
		// hit.
		Object o = cache.get(key);

		// handle cache settings
		if (o != null && noCache) cache.remove(key);
		return o;
	}

	private static void cache(int k, Object o) {
	   // handle cache logic
	    if (!noCache&& o != null) cache.put(new Integer(AGG_ENTRY_MASK & k), o);
	}

  private static void prepare() {
  }

	/**
	 * Error reporting hook; does nothing.
	 */
	private static void logError(Exception ex, String msg, int id) {
	}

	/**
	 * Tells whether the resource with the given index is stored zlib-compressed.
	 */
	private static boolean isCompressed(int resId) {
		final String RESIDS = "|74|75|76|77|7a|7b|7c|7d|7f|1ec|1ed|1ee|1ef|1eg|1eh|1ei|1ej|1ek|1el|1em|1en|1eo|1ep|1eq|1er|1es|1et|1eu|1ev|1ew|1ex|1ey|1ez|1f0|1f1|1f2|1f3|1f4|1f5|1f6|1f7|1f8|1f9|1fa|1fb|1ea|9q|9r|9s|9t|9u|9v|9w|9x|9y|9z|a0|1e1|1bs|1bt|1bu|1bv|1bw|1bx|1by|1bz|1c0|1c1|1c2|1c3|1c4|1c5|1c6|1c7|b|1|n|d|h|i|p|t|f|g|u|j|o|w|k|l|q|x|r|v|s|m|c|3|2|a|6|4|8|z|";
		final char sep = RESIDS.charAt(0);
		// The index is wrapped in separators so it cannot match part of a longer entry; index 10
		// searches for "|a|".
		return RESIDS.indexOf(sep + Integer.toString(resId & AGG_ENTRY_MASK, 36) + sep) >= 0;
	}
}
