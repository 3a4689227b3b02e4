package kernel;

import javax.microedition.midlet.MIDlet;

public final class KUtils
{
    public static MIDlet s_midletApp;

    public static long s_previousTime = System.currentTimeMillis();

    public static int s_elapsedTime;

    public static void updateElapsedMS() {
        //* Updates elapsed time. */

        s_elapsedTime = (int) (System.currentTimeMillis() - s_previousTime);
        // Advancing by the measured amount rather than reading the clock again keeps no
        // milliseconds from being lost between calls.
        s_previousTime += s_elapsedTime;
    }

    /**
     * Rounds up to whole bytes, e.g. 9 bits need (9 + 7) >> 3 = 2 bytes.
     */
    public static byte[] createBitArray(final int bitcount) {
        /* Creates a bit array with the given number of bits. */

        return new byte[(bitcount + (8 - 1)) >> 3];
    }

    /**
     * Bit index 10 lives in byte 10 >> 3 = 1, at bit position 10 & 7 = 2.
     */
    public static boolean getBit(final byte[] array, final int index) {
        /* Gets the value of a single bit in the given bit array. */

        if ((array[index >> 3] & (1 << (index & (8 - 1)))) != 0x00)
            return true;
        
        return false;
    }

    public static void setBit(final byte[] array, final int index, final boolean value) {
        /* Sets the value of a single bit in the given bit array. */

        final int mask = 1 << (index & (8 - 1));
        array[index >> 3] = (byte)((array[index >> 3] & ~mask) | (value ? mask : 0x00));
    }

    private static KRes s_rawWordData;
    private static short[] s_wordLenStartingID;
    private static short[] s_wordLenStartingOfs;

    /**
     * Loads the word data only once and expands it in place, so later calls reuse the cached
     * table.
     */
    private static void ReadWords() {
        /* Reads words from the cooked word data file. */

        if (s_rawWordData != null)
            return;

        s_rawWordData = KResource.load("Words.dat", 5);

        final byte[] rawWords = (byte[]) s_rawWordData.ro_ref;
        s_wordLenStartingID = new short[32];
        s_wordLenStartingOfs = new short[32];

        // The first 252 bytes hold the two token tables for single-byte codes
        short ofs = 252;

        short currentWordID = 0;

        byte wordLen;
        // Words are grouped by length 1 to 31; each group stores fixed-width entries, recording
        // its first word id and byte offset.
        for (wordLen = 1; wordLen < 32; wordLen++) {
            s_wordLenStartingID[wordLen] = currentWordID;
            s_wordLenStartingOfs[wordLen] = ofs;

            while (true) {
                // On reaching the end of data, stepping back one byte cancels the increment after
                // the loop, keeping later groups at the data end.
                if (ofs >= rawWords.length) {
                    ofs--;
                    break;
                }

                if (rawWords[ofs] == 0x00)
                    break;

                currentWordID++;

                // A 0x01 byte repeats the character at the same position in the previous word
                final int numEnd = ofs + wordLen;
                while (ofs < numEnd) {
                    if (rawWords[ofs] == 0x01)
                        rawWords[ofs] = rawWords[ofs - wordLen];
                    ofs++;
                }
            }

            // Skip the zero byte that ends each word length group
            ofs++;
        }
    }

    public static StringBuffer readCompressedString(final KFileBuffer buffer, StringBuffer out) {
        /* Reads a compressed string from a buffer. */

        if (out == null)
            out = new StringBuffer(200);

        ReadWords();
        final byte[] rawWords = (byte[]) s_rawWordData.ro_ref;

        int c;
        // A zero byte ends the string.
        while ((c = buffer.readByte()) != 0x00) {
            int token1;
            int token2;

            // Codes 2 and up look up both tokens in the two 126-entry tables at the start of the
            // word data; codes 0 and 1 take the second token from the stream instead.
            if (c >= 2) {
                token2 = rawWords[c + 124];
                token1 = rawWords[c - 2];
            } else {
                token1 = c;
                token2 = buffer.readByte();
            }

            // A first token of 1 emits the second token as a literal character.
            if (token1 == 0x01) {
                out.append((char)(token2 & 0xFF));

            } else {
                final int fullToken = ((token1 & 0x0F) << 8) | (token2 & 0xFF);
                final int token1_high = (token1 >> 4) & 7;
                // Bit 0: capitalise the first letter, bit 8: the following letters, bit 16: append a space
                final int wordMask = 0xB82436 >> token1_high;

                byte wordLen;
                final byte wordLenMax = 31;
                byte wordLenSearch = 1;
                // Finds the longest length group whose first id does not exceed the token, so the
                // token lands inside that group.
                while (wordLenSearch < wordLenMax && fullToken >= s_wordLenStartingID[wordLenSearch+1])
                    wordLenSearch++;
                wordLen = wordLenSearch;

                // Example: with group start id 40 at offset 500 and length 3, token 42 starts at
                // 500 + 3 * 2 = 506.
                int wordOfs = s_wordLenStartingOfs[wordLen] + (wordLen)*(fullToken - s_wordLenStartingID[wordLen]);

                int capmask = 0x1;

                while (wordLen > 0) {
                    int wordC = (rawWords[wordOfs++]) & 0xFF;

                    if ((wordMask & capmask) != 0 && ((wordC >= 'a' && wordC <= 'z') || wordC >= 0xE0)) {
                        wordC -= 32;
                        // After the first capitalised letter, only the bit for following letters
                        // decides further capitals.
                        capmask = 0x100;
                    }

                    out.append((char)wordC);

                    wordLen--;
                }

                if (token1_high == 6)
                    out.append('.');
                if (token1_high == 7)
                    out.append(',');
                if ((wordMask & 0x10000) != 0)
                    out.append(' ');
            }
        }

        return out;
    }

    public static byte compactedBitmap_getValue(final byte[] compBitmap, final int id) {
        /* Returns the value stored at the given index of a compacted bitmap. Entries narrower than 8 bits
           are indices into a lookup table that follows the header. */

        if (compBitmap[0] < 8)
            return compBitmap[2+((compBitmap[compBitmap[1] + ((id * compBitmap[0]) >> 3)] >> ((id * compBitmap[0]) & 7)) & ((1 << compBitmap[0])-1))];
        else
            return compBitmap[compBitmap[1] + id];
    }
}
