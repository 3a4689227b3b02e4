/*
 * Builds a bitmap font from a pack. Entry 0 holds the metrics, with the height at byte 32 and each
 * character's width at 256 plus its code, and each later entry holds a PNG of glyphs. Each PNG has
 * colour bytes written into it and png_fixPaletteCRC applied before it is decoded, and text widths
 * come from the metrics plus spacing.
 */
package kernel;

import javax.microedition.lcdui.Image;

public final class KFont {
	public	byte selectionShift=0x00;
	public Image[] m_images;
	public byte[] m_metrics;
	public int m_height;
	public boolean m_bold;
	
	private static int defaultRed = 0;
	private static int defaultGreen = 0;
	private static int defaultBlue = 0;
	private static boolean defaultBold = false;
	
	KFont(KFileBuffer pac_buf) {
		this(pac_buf, defaultBold, defaultRed, defaultGreen, defaultBlue);
	}
	
		
	private KFont(KFileBuffer pac_buf, boolean bold, int red, int green, int blue)
	{
		m_bold = bold;
		final int num_chars = KResource.getNumberPakEntries(pac_buf) - 1;
		final KFileBuffer fbuf = KResource.loadFileBufferFromPak(pac_buf, (short) 0);
		// The first byte of each entry is skipped.
		m_metrics = fbuf.readBytes(1, fbuf.getLength() - 1);
		m_height = m_metrics[32];
		// Bold is turned off for fonts 8 pixels high or less.
		if (m_height <= 8) m_bold = false;
		m_images = new Image[num_chars];
		int img_i = 0;
	    // With 12 images, two zero bits are counted, so selectionShift becomes 6.
	    int buffsPower = num_chars;
	    int countRightShifts = 0;

	    // count trailing zero bits of the image count, at most 4
	    for (; 
	       (countRightShifts < 4) && (( buffsPower & 1) == 0);
	        countRightShifts++,  buffsPower >>= 1) { }
	    // With 16 glyph images the loop stops at 4 shifts, giving a shift of 4.
	    selectionShift = (byte) (8 - countRightShifts);		
		for (int i = 0; i < num_chars; i++)
		{
			KFileBuffer glyph_buf;
			glyph_buf = KResource.loadFileBufferFromPak(pac_buf, (short) (i + 1));
			// An entry of one byte or less leaves a null image at that index.
			if ( glyph_buf.getLength() <= 1)
			{
				m_images[img_i++] = null;
			}
			else
			{
				final byte[] bytes = glyph_buf.readBytes(1, glyph_buf.getLength() - 1);
				// Bytes 44 to 46 take the colour, which is black with the defaults.
				bytes[44] = (byte) (red);
				bytes[45] = (byte) (green);
				bytes[46] = (byte) (blue);
				KGraphics.png_fixPaletteCRC(bytes, 0);
				m_images[img_i++] = Image.createImage(bytes, 0, bytes.length);
			}
		}
	}
	
	private int charWidth(char ch)
	{
		final int w = m_metrics[(ch & 0xff) + 256];
		// A zero width stays 0; otherwise one pixel of spacing is added, or two when bold, so a
		// width of 5 gives 6 or 7.
		if (w == 0) return 0;
		if (m_bold)
		{
			return w + 2;
		}
		else
		{
			return w + 1;
		}
	}
	
	public final int textWidth(char[] chars, int startIndex, int numElems)
	{
		int result = 0;
		while (numElems > 0)
		{
			result += charWidth(chars[startIndex]);
			startIndex++;
			numElems--;
		}
		return result;
	}	
	
}
