import static org.junit.Assert.*;

import org.junit.Test;

import core.Game;
import core.SimUI;

/** J0: the splash screens and loading, the sound question, the copyright screen, the main menu. */
public class BootTest
{
	@Test
	public void bootsThroughSplashAndCopyrightToTheMainMenu()
	{
		GameDriver.start();
		// The long wait allows for the splash screens and the loading.
		GameDriver.waitFor("the copyright screen", 30000, () -> Game.m_state == 1);
		assertNotNull("the sound question is made before the copyright", SimUI.m_instance.menuSoundConfirm);
		GameDriver.bootToMainMenu(false);
		assertEquals(2, Game.m_state);
		SimUI ui = SimUI.m_instance;
		// no save yet: New Game, Help, Sound, Exit
		assertEquals(4, ui.MenuChoices[ui.menuMainMenuIdx].length);
	}
}
