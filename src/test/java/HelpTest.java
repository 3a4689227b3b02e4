/*
 * Opens help from the main menu (item 1) and checks the version and that the wrapped lines rebuild
 * text 1253 and overflow the box, then scrolls, pages and leaves to state 2.
 */
import static org.junit.Assert.*;

import org.junit.Test;

import core.Game;
import core.SimUI;

/** J4: the help text with the version, scrolled and paged, and back to the menu. */
public class HelpTest
{
	@Test
	public void helpShowsTheWholeTextAndScrolls()
	{
		GameDriver.bootToMainMenu(false);
		GameDriver.chooseMainMenuItem(1);
		GameDriver.waitFor("the help text", 5000, () -> Game.m_state == 49 && !Game.m_loading);
		assertEquals("VER. 1.0.0", new String(Game.version));
		SimUI ui = SimUI.m_instance;
		String text = Game.getWords(1253);
		assertEquals("the lines hold the whole text", text, String.join("", ui.CreditsStr));
		assertTrue("the text is longer than the box", ui.CreditsStr.length > ui.CreditsNbLineShown);

		GameDriver.hold(GameDriver.DOWN, 6);
		assertTrue(ui.CreditsScrollData > 0);
		// Thirty UP presses outnumber the six DOWN presses, so the scroll has to stop at 0.
		GameDriver.hold(GameDriver.UP, 30);
		assertEquals(0, ui.CreditsScrollData);
		GameDriver.press(GameDriver.FIRE);
		// From 0 a page moves one line less than the box shows, capped at the last full box: 10
		// shown of 25 lines gives min(9, 15) = 9.
		assertEquals("FIRE turns a page", Math.min(ui.CreditsNbLineShown - 1, ui.CreditsStr.length - ui.CreditsNbLineShown),
			ui.CreditsScrollData);

		GameDriver.press(GameDriver.SOFT_LEFT);
		GameDriver.waitFor("the main menu", 3000, () -> Game.m_state == 2);
	}
}
