/*
 * Reads and writes bytes through a cursor m_pos inside a window m_start..m_end of a byte array,
 * with multi-byte values big-endian except readShortLE. Pack files start with an unsigned short
 * entry count followed by 4-byte offsets; the constructor taking an index reads two adjacent
 * offsets to make a view sharing the same array. Other constructors load a classpath resource, or
 * allocate or copy an array. writeRMS and readRMS keep a buffer as record 1 of a record store,
 * with an additive checksum in its last byte.
 */
package kernel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public final class KFileBuffer {
	
	/**
	 * Shared between a pack buffer and the views built from it by index.
	 */
	public final byte[] m_data;
	public int m_start;
	public int m_pos;
	int m_end;
	
	public KFileBuffer(byte[] data, int start, int end)
	{
		m_data = data;
		m_start = start;
		m_end = end;
		m_pos = m_start;
	}

	public KFileBuffer(KFileBuffer pac_buf, int file_index)
	{
		final int saved_pos = pac_buf.m_pos;
		// Entry i's offset sits 2+4i bytes past the cursor, and the next entry's offset serves as
		// this one's end; both are absolute indexes into m_data. The pack cursor is restored
		// afterwards.
		pac_buf.Seek(pac_buf.m_pos - pac_buf.m_start + 2 + file_index * 4);
		m_start = pac_buf.readInt();
		m_end = pac_buf.readInt();
		m_data = pac_buf.m_data;
		m_pos = m_start;
		pac_buf.m_pos = saved_pos;
	}
	
	public final void skipBlockData()
	{
		// Skips a table of block_nums 4-byte offsets and jumps to the absolute position stored
		// after it; with 3 entries that is the int 12 bytes past the count.
		final int block_nums = readUnsignedShort();
		Seek(m_pos - m_start + block_nums * 4);
		m_pos = readInt();
	}	
		
	public final int getNumOfSubFiles()
	{
		final int saved_pos=m_pos;
		final int n_files = readUnsignedShort();
		m_pos = saved_pos;
		return n_files;
	}
	

	public KFileBuffer(String file_name)
	{	
		byte[] arr;
		try
		{
			final InputStream i_stream = getInputStream(file_name);
			final int CHUNK_SIZE = 1024;
			final byte[] input_bytes = new byte[CHUNK_SIZE];
			final ByteArrayOutputStream bos = new ByteArrayOutputStream(CHUNK_SIZE);
			try
			{
				int num_read;
				// A read error mid-stream keeps the bytes read so far; a missing resource ends in
				// the outer catch with an empty buffer.
				while ((num_read = i_stream.read(input_bytes)) >= 1)
				{
					bos.write(input_bytes, 0, num_read);
				}
			}
			catch (Exception e) {}
			arr = bos.toByteArray();
			i_stream.close();
		}
		catch (Exception e)
		{
			arr = new byte[0];
		}

		m_data = arr;
		m_start = 0;
		m_end = m_data.length;
		System.gc();
	}
	
	public KFileBuffer(int buf_len)
	{
		m_data = new byte[buf_len];
		m_start = 0;
		m_end = m_data.length;
		m_pos = 0;
	}
	
	private KFileBuffer(byte[] data)
	{
		m_data = data;
		m_start = 0;
		m_end = m_data.length;
		m_pos = 0;
	}
	
	public KFileBuffer(KFileBuffer pac_buf, int pos_relative, int length)
	{
		m_data = new byte[length];
		m_start = 0;
		m_pos = 0;
		m_end = length;
		// Copies, so the new buffer does not share the pack's array.
		System.arraycopy(pac_buf.m_data, pac_buf.m_start + pos_relative, m_data, 0, length);
	}


	public final ByteArrayInputStream getInputStream()
	{
		return new ByteArrayInputStream(m_data, m_pos, m_end - m_pos);
	}
	
	public final byte[] getByteArray()
	{
		// Returns the backing array itself only when the cursor is at 0 and the window reaches the
		// array's end; otherwise it returns a copy from the cursor to m_end.
		if (m_pos != 0 || m_end != m_data.length )
		{
			final byte[] result = new byte[m_end - m_pos];
			System.arraycopy(m_data, m_pos, result, 0, m_end - m_pos);
			return result;
		}
		else
		{
			return m_data;
		}
	}
	
	public final int getLength()
	{
		return m_end - m_start;
	}
	
	public final void Seek(int pos_relative)
	{
		// Positions are relative to m_start and clamped into the window.
		m_pos = m_start + pos_relative;
		if (m_pos < m_start) m_pos = m_start;
		if (m_pos > m_end) m_pos = m_end;
	}
	
	public final int Tell()
	{
		return m_pos - m_start;
	}
	
	public final boolean EOF()
	{
		if (m_pos == m_end)
		return true;
		else return false;
	}

	public final void writeByte(int b)
	{
		// Writes and most reads don't check m_end; running past the array throws
		// ArrayIndexOutOfBoundsException.
		m_data[m_pos++] = (byte) (b);
	}

	public final void writeShort(short b)
	{
		writeByte(b >> 8);
		writeByte(b);
	}

	public final void writeArray(byte[] data, int start, int length)
	{
		System.arraycopy(data, start, m_data, m_pos, length);
		m_pos += length;
	}

	
	public final byte readByte()
	{
		return m_data[m_pos++];
	}

	public final short readShortLE()
	{
		return (short) ((readByte() & 0xff) | (readByte() << 8));
	}

	public final short readShort()
	{
		return (short) ((readByte() << 8) | (readByte() & 0xff));
	}

	public final int readUnsignedShort()
	{
		return (readByte() << 8) | (readByte() & 0xff);
	}
	
	public final int readInt()
	{
		// The masks drop the sign extension of the lower three bytes so they don't overwrite the
		// higher ones.
		return ((readByte() << 24) | ((readByte() << 16) & 0x00ff0000)
				| ((readByte() << 8) & 0x0000ff00) | (readByte() & 0x000000ff));
	}
	
        public final boolean readBoolean()
	{
		// At the end of the window this returns false instead of reading.
		if (m_pos >= m_end)
			return false;
		final byte b = m_data[m_pos++];
		if (b == 0) return false;
		else return true;
	}
        
	public final void readFully(byte[] buffer, int count)
	{
		for (int i = 0; i < count; i++)
		{
			buffer[i] = readByte();
		}
	}

	public final byte[] readBytes(int pos_relative, int length)
	{
		// Reads relative to m_start and ignores the cursor; a length of 0 means the whole window
		// length.
		if (length == 0)
			length = m_end - m_start;
		final byte[] result = new byte[length];
		System.arraycopy(m_data, pos_relative + m_start, result, 0, length);
		return result;
	}
	
	public final void skip(long num_bytes)
	{
		m_pos += num_bytes;
		// Only the upper end is clamped.
		if (m_pos > m_end)
			m_pos = m_end;
	}	
	
	private static InputStream getInputStream(String file_name)
	{
		return KUtils.s_midletApp.getClass().getResourceAsStream("/" + file_name);
	}

        /**
         * Sums bytes 0 to m_end-2 into a byte with wraparound: an initial value of 5 with data
         * bytes 1 and 2 gives 8.
         */
        private byte calculateSaveFileCRC(byte crc_init_val)
	{
		final byte[] source = m_data;
		final int length = m_end - 1;
		byte crc = crc_init_val;
		// the last byte holds the checksum itself
		for (int i = length - 1; i >= 0; --i)
		{
			crc += source[i];
		}
		return crc;
	}
		
	public final void appendSaveFileCRC(byte crc_init_val)
	{
		m_data[m_end - 1] = calculateSaveFileCRC(crc_init_val);
	}
	

	public final boolean writeRMS(String file_name)
	{
		RecordStore recStor = null;
		try
		{
			recStor = RecordStore.openRecordStore(file_name, true);
		}
		catch (Exception rmsExc)
		{
			return false;
		}

		try
		{
			final int id = recStor.getNextRecordID();
			// A next ID above 1 means record 1 already exists and is overwritten; otherwise
			// addRecord creates it as the first record.
			if (id > 1)
			{
				recStor.setRecord(1, m_data, 0, m_end);
			}
			else
			{
				recStor.addRecord(m_data, 0, m_end);
			}
		}
		catch (Exception rmsExc)
		{
			try
			{
				if (recStor != null)
					recStor.closeRecordStore();
			}
			catch (Exception rmsExc2)
			{}
			return false;
		}
		try
		{
			if (recStor != null)
				recStor.closeRecordStore();
		}
		catch (Exception rmsExc2)
		{
			return false;
		}
		return true;
	}
	
	public static KFileBuffer readRMS(String file_name, int file_length, byte crc_init_val)
	{
		RecordStore recStor = null;
		byte[] data = null;
		try
		{
			recStor = RecordStore.openRecordStore(file_name, true);
			try
			{
				data = recStor.getRecord(1);
			}
			catch (InvalidRecordIDException irie)
			{}
			recStor.closeRecordStore();
			// A positive file_length must match exactly; a missing record, a wrong length or a
			// checksum mismatch returns null.
			if (data == null || (file_length > 0 && data.length != file_length))
			{
				return null;
			}
			final KFileBuffer fsave = new KFileBuffer(data);
			if (fsave.m_data[fsave.m_end - 1] != fsave.calculateSaveFileCRC(crc_init_val))
			{
				return null;
			}
			else
			{
				return fsave;
			}
		}
		catch (Exception rmsExc)
		{
			try
			{
				if (recStor != null) recStor.closeRecordStore();
			}
			catch (Exception rmsExc2)
			{}
			return null;
		}
	}
}
