import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import core.Game;
import core.SimUI;
import kernel.KCanvas;
import kernel.KSound;

/**
 * J7: the host pauses the MIDlet (MicroEmulator's pauseApp and startApp, as when its window is
 * iconified and restored) or hides the game's screen (another screen made current, then the game
 * again): play stops in the in-game menu, and the sound is as it was before; the time hidden is
 * not made up in a burst of ticks.
 */
public class PauseTest
{
	@Test
	public void pausingOrHidingOpensTheMenuAndTheSoundComesBack() throws Exception
	{
		GameDriver.bootToMainMenu(true);
		GameDriver.chooseMainMenuItem(0);
		GameDriver.waitFor("the chapter screen", 10000, () -> Game.m_state == 45);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitForDorm();
		assertTrue(KSound.s_enabled);

		MIDletAccess host = MIDletBridge.getMIDletAccess(App.m_instance);
		host.pauseApp();
		GameDriver.waitFor("the in-game menu", 3000, () -> Game.m_in_game_menu);
		assertFalse("the clock stops", Game.timeActive);
		host.startApp();
		// The sound is back as soon as startApp runs, before the menu is left.
		assertTrue(KSound.s_enabled);
		GameDriver.press(GameDriver.FIRE); // resume
		assertFalse(Game.m_in_game_menu);
		assertTrue(Game.timeActive);

		Display display = Display.getDisplay(App.m_instance);
		KCanvas canvas = GameDriver.canvas();
		// Making a Form current hides the canvas, as an incoming call would.
		display.setCurrent(new Form("A call"));
		GameDriver.waitFor("the game hidden", 3000, () -> !canvas.isShown());
		// the host calls hideNotify on its event thread, after the screen has changed
		GameDriver.waitFor("no sound while hidden", 3000, () -> !KSound.s_enabled);
		String time = new String(Game.Time);
		GameDriver.sleep(2500);
		// An unchanged clock after 2.5 seconds shows that play stood still while the game was
		// hidden.
		assertEquals("no play while hidden", time, new String(Game.Time));
		int tick = SimUI.boxSelectionIdx; // counts the ticks (Game.Move), two a tick
		long shown = System.currentTimeMillis();
		display.setCurrent(canvas);
		GameDriver.sleep(600);
		// the catch-up is capped at 8 ticks, then a tick each 60 ms: no burst later
		int ticks = (SimUI.boxSelectionIdx - tick) / 2;
		// After 600 ms the bound is 8 + 10 + 2 = 20 ticks; the extra two are slack for timing.
		assertTrue("ticks " + ticks, ticks <= 8 + (System.currentTimeMillis() - shown) / 60 + 2);
		// Showing the game again opens the in-game menu as a pause does, so the clock stays
		// stopped.
		GameDriver.waitFor("the in-game menu", 3000, () -> Game.m_in_game_menu);
		assertTrue("the sound is back", KSound.s_enabled);
		assertFalse(Game.timeActive);
	}
}
