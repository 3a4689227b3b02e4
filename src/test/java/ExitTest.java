/*
 * Boots to the main menu without sound and chooses its fourth item, the quit confirm. No is
 * preselected and only closes it; Yes must clear the MIDlet reference and stop the canvas thread.
 */
import static org.junit.Assert.*;

import org.junit.Test;

import core.Game;
import core.SimUI;
import kernel.KCanvas;
import kernel.KUtils;

/** J5: exit asks to confirm, No by default; Yes ends the MIDlet. */
public class ExitTest
{
	@Test
	public void exitAsksAndYesEndsTheMidlet()
	{
		GameDriver.bootToMainMenu(false);
		SimUI ui = SimUI.m_instance;
		GameDriver.chooseMainMenuItem(3);
		assertTrue(ui.ShowQuitConfirm);
		assertEquals("No is the default", 1, ui.CurrentMenuItem);
		GameDriver.press(GameDriver.FIRE);
		assertFalse("No goes back to the menu", ui.ShowQuitConfirm);
		assertEquals(2, Game.m_state);

		GameDriver.press(GameDriver.FIRE);
		assertTrue(ui.ShowQuitConfirm);
		// LEFT moves the cursor from No (1) to Yes (0).
		GameDriver.press(GameDriver.LEFT);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitFor("the MIDlet to end", 3000, () -> KUtils.s_midletApp == null);
		assertFalse(KCanvas.s_threadIsRunning);
	}
}
