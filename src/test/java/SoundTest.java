/*
 * Checks that sound turns off and back on from the main menu: it boots with sound on, then toggles
 * the menu's third item twice, each time checking the sound flag, the playing song read by
 * reflection and the item's label.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

import core.Game;
import core.SimUI;
import kernel.KSound;

/** J1: sound on and off, from the startup question and from the main menu's item. */
public class SoundTest
{
	@Test
	public void startupQuestionAndMenuItemTurnTheMainThemeOnAndOff() throws Exception
	{
		GameDriver.bootToMainMenu(true);
		assertTrue(KSound.s_enabled);
		assertEquals(1028, song());
		SimUI ui = SimUI.m_instance;
		assertEquals(Game.getWords(186), new String(ui.MenuChoices[ui.menuMainMenuIdx][2]));

		GameDriver.chooseMainMenuItem(2);
		assertFalse(KSound.s_enabled);
		assertEquals(-1, song());
		assertEquals(Game.getWords(192), new String(ui.MenuChoices[ui.menuMainMenuIdx][2]));

		// The second FIRE toggles the item again, restoring the on state.
		GameDriver.press(GameDriver.FIRE);
		assertTrue(KSound.s_enabled);
		assertEquals(1028, song());
		assertEquals(Game.getWords(186), new String(ui.MenuChoices[ui.menuMainMenuIdx][2]));
	}

	private static int song() throws Exception
	{
		// The song field is private and static, so it is read through reflection with a null
		// instance; -1 means no song.
		Field f = KSound.class.getDeclaredField("s_song");
		f.setAccessible(true);
		return f.getShort(null);
	}
}
