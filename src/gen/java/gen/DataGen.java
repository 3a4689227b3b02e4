package gen;

import java.io.File;
import java.util.TreeMap;

/**
 * Makes the game's data into the given folder (the jar's root): N.pak, 00.fpak, Words.dat and
 * sim.bin. Art is a blank placeholder: flat colours at the sizes the drawing code needs, and
 * silent MIDI files.
 * Usage: DataGen outputDir textFile
 */
public final class DataGen
{
	/**
	 * writeAll runs last so that it writes every pak entry the steps above put. Words.dat and
	 * 00.fpak are written directly, outside the pak table.
	 */
	public static void main(String[] args) throws Exception
	{
		String out = args[0];
		new File(out).mkdirs();
		Text.load(args[1]);
		images();
		Scenes.build();
		Areas.build();
		sounds();
		sineTable();
		Sim.build(out + "/sim.bin");
		Pak.write(out + "/Words.dat", Text.build());
		Pak.write(out + "/00.fpak", font());
		Pak.writeAll(out);
	}

	/** id, width, height of each image the code loads (KResource.load) at the size its drawing code needs. */
	private static final int[][] IMAGES = {
		{ 0, 240, 260 }, { 1, 240, 260 }, { 2, 100, 40 },
		{ 3072, 11, 16 }, { 3073, 8, 16 }, { 3074, 18, 18 }, { 3075, 20, 28 }, { 3076, 143, 31 }, { 3077, 31, 341 },
		{ 16384, 36, 18 }, { 16385, 45, 25 }, { 16386, 18, 54 }, { 16387, 20, 20 }, { 16388, 10, 10 }, { 16389, 10, 10 },
		{ 16390, 18, 54 }, { 16391, 18, 108 }, { 16392, 24, 24 }, { 16393, 140, 35 }, { 16394, 36, 48 }, { 16395, 11, 210 },
		{ 17408, 28, 28 }, { 17409, 240, 300 }, { 17410, 30, 30 },
		{ 19461, 372, 31 },
		{ 23558, 240, 60 }, { 23559, 240, 60 }, { 23560, 30, 10 }, { 23561, 24, 24 }, { 23562, 40, 40 }, { 23563, 30, 30 },
	};

	private static void images()
	{
		for (int[] im : IMAGES)
			Pak.put(im[0], Pak.IMAGE, Art.png(im[1], im[2], colour(im[0])));
	}

	/** A flat colour told apart by id; the splash screens are white and black like their backgrounds. */
	static int colour(int id)
	{
		if (id == 0)
			return 0xFFFFFF;
		if (id == 1)
			return 0x000000;
		// The multiplicative hash spreads consecutive ids into unrelated colours.
		int h = id * 0x9E3779B1;
		// Each channel ends up within 0x40..0xBF (64..191), so no image is near black or white.
		return (h >>> 8) & 0x7F7F7F | 0x404040;
	}

	private static void sounds()
	{
		for (int id = 1024; id <= 1033; id++)
			Pak.put(id, Pak.SOUND, Art.silentMidi());
	}

	/** 2049: 91 values of round(16384 sin d), d = 0..90. */
	private static void sineTable()
	{
		Pak.Bytes b = new Pak.Bytes();
		// Example: d = 30 gives 8192 and d = 90 gives 16384, which fits an s16.
		for (int d = 0; d <= 90; d++)
			b.s16((int)Math.round(16384 * Math.sin(Math.toRadians(d))));
		Pak.put(2049, Pak.TABLE, b.toArray());
	}

	/**
	 * 00.fpak: entry 0 is a pad byte and five 256-byte metric blocks (y offset, width, height,
	 * source x, source y); entry 1 is a pad byte and the one glyph image all characters share.
	 */
	private static byte[] font()
	{
		// One pad byte, then five blocks of 256 bytes each.
		byte[] m = new byte[1 + 1280];
		for (int c = 0; c < 256; c++)
		{
			// Characters 1..3 and the printable 33..126 get a 6 x 8 glyph. The space is 4 wide
			// with no height. Source x and y stay 0, so every glyph reads the same image area.
			boolean drawn = c >= 1 && c <= 3 || c > 32 && c < 127;
			m[1 + c] = 3;
			m[1 + 256 + c] = (byte)(drawn ? 6 : c == 32 ? 4 : 0);
			m[1 + 512 + c] = (byte)(drawn ? 8 : 0);
		}
		// Overwrites the space's y offset of 3 with the 12-px glyph height.
		m[1 + 32] = 12; // the font height shares the y offset byte of ' '
		TreeMap<Integer, byte[]> entries = new TreeMap<>();
		entries.put(0, m);
		byte[] glyphs = Art.glyphPng(8, 12);
		// Shifts the PNG one byte to leave room for the pad byte.
		byte[] e1 = new byte[glyphs.length + 1];
		System.arraycopy(glyphs, 0, e1, 1, glyphs.length);
		entries.put(1, e1);
		return Pak.container(entries);
	}
}
