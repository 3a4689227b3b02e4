import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import kernel.KFileBuffer;

public class SaveRecordTest
{
	@BeforeClass
	public static void boot()
	{
		GameDriver.start();
	}

	@Test
	public void recordRoundTripsWithItsChecksum()
	{
		KFileBuffer out = new KFileBuffer(new byte[1024], 0, 1024);
		out.m_data[0] = 7;
		out.m_data[500] = -3;
		out.appendSaveFileCRC((byte)66);
		assertTrue(out.writeRMS("testsave"));

		KFileBuffer in = KFileBuffer.readRMS("testsave", 1024, (byte)66);
		assertNotNull(in);
		assertEquals(7, in.m_data[0]);
		assertEquals(-3, in.m_data[500]);
		// another seed, or another length, is not this save
		assertNull(KFileBuffer.readRMS("testsave", 1024, (byte)67));
		assertNull(KFileBuffer.readRMS("testsave", 1000, (byte)66));
	}
}
