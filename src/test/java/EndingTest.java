import static org.junit.Assert.*;

import org.junit.Test;

import core.Game;
import core.Goal;
import core.SimUI;

/**
 * J26: the last chapter's exam (phase 15) passed with the four couples 0-7, 1-6, 2-5, 3-4
 * brings the last promotion box, then the ending: a message for each girl and her partner, the
 * fate dialog of each couple, the end credits, and the title. The fate dialogs are not
 * followed by the student menu.
 */
public class EndingTest
{
	@Test
	public void theEndingShowsEachCoupleThenTheCreditsThenTheTitle()
	{
		GameDriver.newGame();
		SimUI ui = SimUI.m_instance;
		GameDriver.cheat(0); // Go to phase 15, the last chapter's exam
		GameDriver.waitForState(-3, 2000);
		while (ui.menuSelectedPhase != 15)
			GameDriver.step(GameDriver.UP, () -> ui.menuSelectedPhase);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitForDorm();
		assertEquals(15, Game.currentPhase);
		assertEquals(7, Game.cupidRank);
		assertEquals(4, Goal.nCurrentGoals);
		GameDriver.cheat(8); // Mass Couples
		GameDriver.waitForState(5, 3000);

		GameDriver.cheat(1); // Accomplish Goals: the exam passed, its messages, the promotion box
		GameDriver.pressUntil("the promotion box", GameDriver.FIRE, 8, () -> Game.m_state == 37);
		GameDriver.pressUntil("the ending", GameDriver.FIRE, 10, () -> Game.TheEnd);
		assertArrayEquals(new byte[] { 20, 23, 26, 29, 33, 34 }, Game.EndPhases);

		for (int g = 0; g < 4; g++)
		{
			String text = name(g) + " and " + name(7 - g) + " stay together.";
			GameDriver.waitFor(text, 5000, () -> Game.showMessage && text.equals(new String(ui.msgText)));
			GameDriver.press(GameDriver.FIRE);
		}
		for (int g = 0; g < 4; g++)
		{
			int fate = g;
			GameDriver.waitFor("fate " + g, 8000, () -> Game.currentFateIdx == fate && GameDriver.dialogReady() && GameDriver.settled());
			assertEquals(5, Game.dialogType);
			assertEquals(g, Game.talkingAbout);
			assertEquals(7 - g, Game.talkingTo);
			if (g == 3)
				break;
			GameDriver.pressUntil("the end of fate " + g, GameDriver.FIRE, 6,
				() -> Game.currentFateIdx != fate || ui.menuStudentIdx != -1);
			assertEquals("no student menu after a fate", -1, ui.menuStudentIdx);
		}
		// FIRE pressed fast from the last fate on, as a player may: the end credits (51), then
		// the title (state 0, then 2)
		boolean credits = false;
		for (long end = System.currentTimeMillis() + 20000; Game.m_state != 0 && Game.m_state != 2; )
		{
			assertTrue("the title in time", System.currentTimeMillis() < end);
			assertEquals("no student menu after a fate", -1, ui.menuStudentIdx);
			credits |= Game.m_state == 51;
			GameDriver.canvas().keyPressed(GameDriver.FIRE);
			GameDriver.canvas().keyReleased(GameDriver.FIRE);
			GameDriver.sleep(10);
		}
		assertTrue("the end credits", credits);
		GameDriver.waitFor("the title's menu", 20000, () -> Game.m_state == 2 && SimUI.m_instance != null
			&& SimUI.m_instance.MenuChoices[SimUI.m_instance.menuMainMenuIdx] != null);
		assertFalse(Game.TheEnd);
	}

	static String name(int s)
	{
		return Game.getWords(Game.Student_Names[s]);
	}
}
