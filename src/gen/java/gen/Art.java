package gen;

import java.io.ByteArrayOutputStream;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/** Blank placeholder art: flat-colour PNG images and silent MIDI files. */
public final class Art
{
	/** A width x height PNG of one flat RGB colour. */
	public static byte[] png(int width, int height, int rgb)
	{
		// Each row is a filter byte of 0 (None) plus 3 bytes per pixel: a 240 x 260 image needs
		// 260 x 721 = 187460 bytes.
		byte[] raw = new byte[height * (1 + width * 3)];
		for (int y = 0, p = 0; y < height; y++)
		{
			raw[p++] = 0;
			for (int x = 0; x < width; x++)
			{
				raw[p++] = (byte)(rgb >> 16);
				raw[p++] = (byte)(rgb >> 8);
				raw[p++] = (byte)rgb;
			}
		}
		Pak.Bytes out = new Pak.Bytes().bytes(new byte[] { (byte)0x89, 'P', 'N', 'G', 13, 10, 26, 10 });
		// Bit depth 8, colour type 2 (RGB), then compression, filter and interlace 0.
		chunk(out, "IHDR", new Pak.Bytes().s32(width).s32(height).s8(8).s8(2).s8(0).s8(0).s8(0).toArray());
		chunk(out, "IDAT", deflate(raw));
		chunk(out, "IEND", new byte[0]);
		return out.toArray();
	}

	/**
	 * A glyph image as KFont recolours it: colour type 3, PLTE as the second chunk with entry 0
	 * transparent (tRNS) and entry 1 the ink, every pixel of index 1.
	 */
	public static byte[] glyphPng(int width, int height)
	{
		// One palette index per pixel, after each row's filter byte.
		byte[] raw = new byte[height * (1 + width)];
		for (int y = 0, p = 0; y < height; y++)
		{
			raw[p++] = 0;
			for (int x = 0; x < width; x++)
				raw[p++] = 1;
		}
		Pak.Bytes out = new Pak.Bytes().bytes(new byte[] { (byte)0x89, 'P', 'N', 'G', 13, 10, 26, 10 });
		chunk(out, "IHDR", new Pak.Bytes().s32(width).s32(height).s8(8).s8(3).s8(0).s8(0).s8(0).toArray());
		// Entry 0 is white and entry 1 black. The one-value tRNS makes entry 0 fully transparent
		// and leaves entry 1 opaque.
		chunk(out, "PLTE", new byte[] { (byte)0xFF, (byte)0xFF, (byte)0xFF, 0, 0, 0 });
		chunk(out, "tRNS", new byte[] { 0 });
		chunk(out, "IDAT", deflate(raw));
		chunk(out, "IEND", new byte[0]);
		return out.toArray();
	}

	/** A valid MIDI file (format 0, one track) that holds no note: silence. */
	public static byte[] silentMidi()
	{
		byte[] track = { 0, (byte)0xFF, 0x2F, 0 };
		// Header length 6, format 0, 1 track, 96 ticks per quarter note. The track holds only
		// delta 0 and the end-of-track event.
		return new Pak.Bytes().bytes("MThd".getBytes()).s32(6).s16(0).s16(1).s16(96)
			.bytes("MTrk".getBytes()).s32(track.length).bytes(track).toArray();
	}

	private static void chunk(Pak.Bytes out, String type, byte[] data)
	{
		CRC32 crc = new CRC32();
		// The PNG CRC covers the chunk type and data, not the length.
		crc.update(type.getBytes());
		crc.update(data);
		out.s32(data.length).bytes(type.getBytes()).bytes(data).s32((int)crc.getValue());
	}

	private static byte[] deflate(byte[] raw)
	{
		Deflater d = new Deflater();
		d.setInput(raw);
		d.finish();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// Loops because the compressed data can exceed one 4096-byte buffer.
		while (!d.finished())
			out.write(buf, 0, d.deflate(buf));
		return out.toByteArray();
	}
}
