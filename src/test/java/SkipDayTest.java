import static org.junit.Assert.*;

import org.junit.Test;

import core.Game;
import core.SimUI;

/** J21: the store skips to the end of the day for 15 (1131 without the money); the bell (28). */
public class SkipDayTest
{
	@Test
	public void theStoreSkipsToTheEndOfTheDay()
	{
		GameDriver.newGame();
		SimUI ui = SimUI.m_instance;
		skipDay(ui);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.answerMessage(Game.getWords(1131));
		GameDriver.quitPda();
		// Money stays 0: with too little money the skip is refused and nothing is charged.
		assertEquals(0, Game.Money);

		GameDriver.cheat(3); // 1000 money
		GameDriver.waitForState(5, 3000);
		skipDay(ui);
		GameDriver.press(GameDriver.FIRE);
		// 1000 - 15 = 985.
		assertEquals(985, Game.Money);
		assertTrue("the day is over", Game.EndOfDay);
		assertEquals("03:00", new String(Game.Time));
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitForState(28, 5000);
		// The bell (28) comes after the skipped day and leaves Day at 0.
		assertEquals(0, Game.Day);
	}

	/** From the area: the PDA, the store's third entry: skip the day (10). */
	static void skipDay(SimUI ui)
	{
		GameDriver.openPda();
		GameDriver.storeEntry(2);
		assertEquals(10, ui.PDAState);
	}
}
