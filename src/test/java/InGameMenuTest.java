import static org.junit.Assert.*;

import org.junit.Test;

import core.Game;
import core.SimUI;
import kernel.KSound;

/**
 * J6: the in-game menu (right soft key) stops the clock; resume; save (136 at once with no save,
 * the confirm 45 once one exists); sound on and off; quit, with its confirm (no by default), to
 * the title, which then offers Continue.
 */
public class InGameMenuTest
{
	@Test
	public void menuResumesSavesTogglesTheSoundAndQuitsToTheTitle()
	{
		GameDriver.newGame();
		SimUI ui = SimUI.m_instance;
		// The first save skips the confirm only when no save exists yet.
		assertFalse(Game.saveExists());
		open();
		assertFalse("the clock stops", Game.timeActive);
		// The items are resume, save, sound and quit, in that order.
		assertEquals(4, ui.MenuChoices[ui.menuInGameMenuIdx].length);
		assertEquals(words(1231), item(ui, 0));
		assertEquals(words(1235), item(ui, 1));
		assertEquals(words(192), item(ui, 2)); // the sound is off
		assertEquals(words(1239), item(ui, 3));
		GameDriver.press(GameDriver.FIRE); // resume
		assertFalse(Game.m_in_game_menu);
		assertTrue(Game.timeActive);

		open();
		choose(ui, 1); // save
		assertTrue(Game.showMessageFromIGM);
		assertEquals(words(136), new String(ui.msgText));
		assertTrue(Game.saveExists());
		GameDriver.press(GameDriver.FIRE);
		assertFalse(Game.showMessageFromIGM);
		// A save now exists, so this one goes through the confirm, where item 0 is yes.
		choose(ui, 1); // save again: the confirm, yes by default
		assertNotEquals(-1, ui.menuConfirmSaveIdx);
		assertEquals(0, ui.CurrentMenuItem);
		GameDriver.press(GameDriver.FIRE);
		assertEquals(words(136), new String(ui.msgText));
		GameDriver.press(GameDriver.FIRE);

		choose(ui, 2); // sound on
		GameDriver.waitFor("the sound on", 3000, () -> KSound.s_enabled && words(186).equals(item(ui, 2)));
		choose(ui, 2); // and off (slow here: the select sound finds no audio line); the label follows
		GameDriver.waitFor("the sound off", 5000, () -> !KSound.s_enabled && words(192).equals(item(ui, 2)));

		choose(ui, 3); // quit: no by default, back to the menu
		assertNotEquals(-1, ui.menuConfirmQuitIdx);
		// Item 1 is no, the default.
		assertEquals(1, ui.CurrentMenuItem);
		GameDriver.press(GameDriver.FIRE);
		// Choosing no closes the confirm but keeps the in-game menu open.
		assertEquals(-1, ui.menuConfirmQuitIdx);
		assertTrue(Game.m_in_game_menu);
		SimUI title = quitToTheTitle(ui);
		assertFalse(Game.m_in_game_menu);
		assertEquals(words(41), new String(title.MenuChoices[title.menuMainMenuIdx][0])); // Continue
	}

	static void open()
	{
		GameDriver.pressUntil("the in-game menu", GameDriver.SOFT_RIGHT, 3, () -> Game.m_in_game_menu);
	}

	/** Quit, yes: waits for the title's menu; returns the title's SimUI. */
	static SimUI quitToTheTitle(SimUI ui)
	{
		choose(ui, 3);
		// LEFT moves from the default no to yes.
		GameDriver.press(GameDriver.LEFT); // yes
		GameDriver.press(GameDriver.FIRE);
		// The title builds its SimUI anew, so the wait covers that instance and its main-menu
		// choices existing; 20 seconds allows for the load.
		GameDriver.waitFor("the title's menu", 20000, () -> Game.m_state == 2 && SimUI.m_instance != null
			&& SimUI.m_instance.MenuChoices[SimUI.m_instance.menuMainMenuIdx] != null);
		return SimUI.m_instance;
	}

	/** DOWN to the menu's item, FIRE. */
	static void choose(SimUI ui, int item)
	{
		// At most four DOWN presses, one for each item of the menu.
		GameDriver.pressUntil("item " + item, GameDriver.DOWN, 4, () -> ui.MenuCurrentChoice[ui.menuInGameMenuIdx] == item);
		GameDriver.press(GameDriver.FIRE);
	}

	static String item(SimUI ui, int i)
	{
		return new String(ui.MenuChoices[ui.menuInGameMenuIdx][i]);
	}

	static String words(int id)
	{
		return Game.getWords(id);
	}
}
