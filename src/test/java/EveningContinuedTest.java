import static org.junit.Assert.*;

import org.junit.Test;

import core.Game;
import core.SimUI;

/**
 * J22 after a continue (J3): quit in the middle of an evening, continue the day saved before it;
 * its evening begins again with the first date (state 31), not where the quit left off.
 */
public class EveningContinuedTest
{
	@Test
	public void theContinuedDaysEveningBeginsWithItsFirstDate()
	{
		GameDriver.newGame();
		GameDriver.cheat(8); // four couples, each with a date tonight
		GameDriver.waitForState(5, 3000);
		inGameMenu(1); // save
		GameDriver.pressUntil("the saved message", GameDriver.FIRE, 3, () -> !Game.showMessageFromIGM);
		inGameMenu(0); // resume
		GameDriver.waitFor("play", 2000, () -> !Game.m_in_game_menu);

		GameDriver.skipToTheBell();
		GameDriver.pressUntil("the second date", GameDriver.FIRE, 60, () -> Game.m_state == 52 && Game.currentDate == 1);
		GameDriver.waitForStateSetUp(52, 8000);
		SimUI ui = SimUI.m_instance;
		inGameMenu(-1); // quit
		GameDriver.pressUntil("yes", GameDriver.LEFT, 2, () -> ui.CurrentMenuItem == 0);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitForStateSetUp(2, 30000); // the title
		GameDriver.chooseMainMenuItem(0); // continue
		GameDriver.waitFor("the saved day", 20000, () -> Game.m_state == 5 && SimUI.m_instance.areaLoaded && GameDriver.settled());

		GameDriver.skipToTheBell();
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitForStateSetUp(52, 8000);
		assertEquals(0, Game.currentDate);
		assertEquals(name(0) + " and " + name(7) + " are on a date tonight!", SimUI.m_instance.DateIntroStr);
	}

	/** Opens the in-game menu (right soft key) if closed, and selects the entry (-1: the last). */
	static void inGameMenu(int item)
	{
		SimUI ui = SimUI.m_instance;
		GameDriver.pressUntil("the in-game menu", GameDriver.SOFT_RIGHT, 3, () -> Game.m_in_game_menu);
		int i = item >= 0 ? item : ui.MenuChoices[ui.menuInGameMenuIdx].length - 1;
		GameDriver.pressUntil("entry " + i, GameDriver.UP, 5, () -> ui.MenuCurrentChoice[ui.menuInGameMenuIdx] <= i);
		GameDriver.pressUntil("entry " + i, GameDriver.DOWN, 5, () -> ui.MenuCurrentChoice[ui.menuInGameMenuIdx] == i);
		GameDriver.press(GameDriver.FIRE);
	}

	static String name(int student)
	{
		return Game.getWords(Game.Student_Names[student]);
	}
}
