/*
 * Checks that the dorm's items 1 to 3 each open the list of students (47). The student picked
 * there, one RIGHT past the first one shown, must be the one that the schedule (21), impressions
 * (22) or love status (23) screen names. Two backs then return to the area.
 */
import static org.junit.Assert.*;

import org.junit.Test;

import core.Game;
import core.SimUI;

/** J16: the dorm's schedule, impressions and love status screens for a chosen student. */
public class DormScreensTest
{
	@Test
	public void scheduleImpressionsAndLoveStatusOpenForTheChosenStudent()
	{
		GameDriver.newGame();
		SimUI ui = SimUI.m_instance;
		int[] screens = { 21, 22, 23 };
		for (int item = 1; item <= 3; item++)
		{
			// This is an effectively final copy, so that the lambda can capture the loop's item.
			int it = item;
			GameDriver.pressUntil("item " + item, GameDriver.RIGHT, 5, () -> ui.CurrentItem == it);
			GameDriver.press(GameDriver.FIRE);
			GameDriver.waitForState(47, 3000);
			int student = ui.CurrentSubItem;
			GameDriver.press(GameDriver.RIGHT);
			assertEquals(student + 1, ui.CurrentSubItem);
			String chosen = new String(ui.StudentNameStr);
			GameDriver.press(GameDriver.FIRE);
			int screen = screens[item - 1];
			GameDriver.waitForState(screen, 3000);
			String name = Game.getWords(Game.Student_Names[ui.Talker2ID]);
			assertTrue(chosen + " / " + name, chosen.endsWith(name));
			GameDriver.press(GameDriver.SOFT_LEFT);
			GameDriver.waitForState(47, 3000);
			GameDriver.press(GameDriver.SOFT_LEFT);
			GameDriver.waitForState(5, 3000);
		}
	}
}
