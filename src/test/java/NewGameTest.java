/*
 * Writes a save record under "mmsave" before booting, so that the main menu lists Continue. It
 * then picks New Game and confirms over the save. It checks the first chapter screen (state 45)
 * and then the dorm: all eight students active and unlocked, the PDA and clock on, and the time
 * starting at 09:0.
 */
import static org.junit.Assert.*;

import org.junit.Test;

import core.Game;
import core.SimUI;
import kernel.KFileBuffer;

/** J2: New Game (confirmed over a save), the chapter screen, then play in the dorm. */
public class NewGameTest
{
	@Test
	public void newGameConfirmsOverASaveAndRunsPhaseZeroIntoTheDorm()
	{
		GameDriver.start();
		KFileBuffer save = new KFileBuffer(new byte[1024], 0, 1024);
		save.appendSaveFileCRC((byte)66);
		assertTrue(save.writeRMS("mmsave"));
		GameDriver.bootToMainMenu(false);
		SimUI ui = SimUI.m_instance;
		assertEquals("Continue is listed", 5, ui.MenuChoices[ui.menuMainMenuIdx].length);

		GameDriver.chooseMainMenuItem(1);
		assertTrue(ui.ShowNewGameConfirm);
		assertEquals("No is the default", 1, ui.CurrentMenuItem);
		// LEFT moves the confirm from its default No to Yes, and FIRE then starts over the save.
		GameDriver.press(GameDriver.LEFT);
		GameDriver.press(GameDriver.FIRE);

		GameDriver.waitFor("the chapter screen", 10000, () -> Game.m_state == 45);
		assertEquals(0, Game.cupidRank);
		assertEquals("Chapter 1: Freshman cupid", new String(Game.chapterName));
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitForDorm();
		for (int s = 0; s < 8; s++)
			assertTrue("student " + s + " is active", Game.Student_IsActive[s]);
		assertEquals(8, Game.nUnlockedStudent);
		assertTrue(Game.PDAEnabled);
		assertTrue(Game.timeActive);
		assertEquals("09:0", new String(Game.Time).substring(0, 4));
	}
}
