package gen;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.TreeMap;

/**
 * Resource containers as KResource reads them: u16 entry count, then count + 1 absolute u32
 * boundaries, then the entries back to back; an entry is a type byte and its payload.
 */
public final class Pak
{
	public static final int IMAGE = 1, ANIMATION = 4, MAP = 7, SOUND = 10, TEXT = 11, TABLE = 125;

	/** pak number to (entry to bytes) */
	private static final TreeMap<Integer, TreeMap<Integer, byte[]>> paks = new TreeMap<>();

	/** Stores a resource under its id: pak = id >> 10, entry = id & 1023. */
	public static void put(int id, int type, byte[] payload)
	{
		byte[] entry = new byte[payload.length + 1];
		entry[0] = (byte)type;
		System.arraycopy(payload, 0, entry, 1, payload.length);
		// Example: 19462 is pak 19, entry 6. A second put for the same id replaces the entry.
		paks.computeIfAbsent(id >> 10, k -> new TreeMap<>()).put(id & 1023, entry);
	}

	public static boolean has(int id)
	{
		TreeMap<Integer, byte[]> p = paks.get(id >> 10);
		return p != null && p.containsKey(id & 1023);
	}

	public static byte[] container(TreeMap<Integer, byte[]> entries)
	{
		// n is the highest entry + 1. A missing entry gets two equal boundaries, so it has length
		// 0. An empty map writes a count of 0 and a single boundary.
		int n = entries.isEmpty() ? 0 : entries.lastKey() + 1;
		Bytes out = new Bytes();
		out.s16(n);
		// The first boundary follows the count and the n + 1 u32s: with n = 2, it is 2 + 12 = 14.
		int pos = 2 + 4 * (n + 1);
		for (int i = 0; i <= n; i++)
		{
			out.s32(pos);
			if (i < n && entries.containsKey(i))
				pos += entries.get(i).length;
		}
		// TreeMap iterates in ascending key order, matching the boundaries.
		for (byte[] e : entries.values())
			out.bytes(e);
		return out.toArray();
	}

	public static void writeAll(String dir) throws IOException
	{
		for (int pak : paks.keySet())
			write(dir + "/" + pak + ".pak", container(paks.get(pak)));
	}

	public static void write(String path, byte[] data) throws IOException
	{
		try (FileOutputStream f = new FileOutputStream(path))
		{
			f.write(data);
		}
	}

	/** Big-endian byte writer. */
	public static final class Bytes
	{
		private final ByteArrayOutputStream out = new ByteArrayOutputStream();

		/**
		 * write() keeps the low 8 bits, so negative values come out in two's complement.
		 */
		public Bytes s8(int v) { out.write(v); return this; }
		public Bytes s16(int v) { out.write(v >> 8); out.write(v); return this; }
		public Bytes s32(int v) { s16(v >> 16); s16(v); return this; }
		public Bytes bytes(byte[] b) { out.write(b, 0, b.length); return this; }
		public int size() { return out.size(); }
		public byte[] toArray() { return out.toByteArray(); }
	}
}
