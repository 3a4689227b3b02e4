import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import core.Game;
import core.SimUI;

/**
 * J24: the end of the day: the summary (32) of the day's gains, the students' stat pages (38),
 * then the new day (29): the day counts up, its messages show one by one, and play resumes in the
 * dorm.
 */
public class EndOfDayTest
{
	@Test
	public void theDayEndsWithItsSummaryAndStatsAndTheNextBeginsInTheDorm()
	{
		GameDriver.newGame();
		int day = Game.Day, lp = Game.lovePoints;
		byte[][] morning = new byte[8][];
		for (int i = 0; i < 8; i++)
			morning[i] = Game.Student_StartOfDayStats[i].clone();
		GameDriver.hangOut(2); // the script's goal: 20 love points, 50 money
		GameDriver.skipToTheBell();

		// no date tonight: the bell leads to the summary of what the day earned
		GameDriver.pressUntil("the summary", GameDriver.FIRE, 3, () -> Game.m_state == 32);
		GameDriver.waitForStateSetUp(32, 3000);
		assertTrue(Game.lovePoints - lp >= 20);
		assertEquals(Game.lovePoints - lp, Game.startOfDayLp);
		assertTrue(Game.Money >= 50);
		assertEquals(Game.Money, Game.startOfDayOlympos); // the game began with no money

		// each student's change over the day, four students a page
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitForStateSetUp(38, 5000);
		for (int i = 0; i < 8; i++)
			for (int s = 0; s < 6; s++)
				assertEquals((Game.Student_Stats[i][s] >> 16) - morning[i][s], Game.Student_StartOfDayStats[i][s]);
		assertTrue("the flaw stat decays", Game.Student_StartOfDayStats[0][Game.Student_FlawStatIdx[0]] < 0);
		SimUI ui = SimUI.m_instance;
		assertEquals(2, ui.NbStatPages);
		GameDriver.press(GameDriver.RIGHT);
		assertEquals(1, ui.CurrentStatPage);
		GameDriver.press(GameDriver.RIGHT);
		assertEquals(0, ui.CurrentStatPage);
		GameDriver.press(GameDriver.LEFT);
		assertEquals(1, ui.CurrentStatPage);

		toTheNewDay();
		assertEquals(day + 1, Game.Day);
		assertEquals("09:00", new String(Game.Time));
		// its messages are the crushes of the night, at random: after a day with none, the next
		for (int d = 0; d < 6 && Game.m_state == 5; d++)
		{
			GameDriver.waitForState(5, 8000);
			GameDriver.skipToTheBell();
			toTheNewDay();
		}
		List<String> messages = messages();
		assertFalse(messages.isEmpty());
		for (String m : messages)
		{
			GameDriver.waitFor(m, 3000, () -> Game.showMessage && m.equals(new String(SimUI.m_instance.msgText)));
			GameDriver.press(GameDriver.FIRE);
		}
		GameDriver.waitFor("the dorm", 8000, () -> Game.m_state == 5 && Game.currentLocation == 4
			&& SimUI.m_instance.areaLoaded && GameDriver.settled());
		assertTrue(Game.timeActive);
	}

	/** From the bell: FIRE through the summary and the stat pages to the new day: its first message, or the dorm. */
	static void toTheNewDay()
	{
		GameDriver.pressUntil("the new day", GameDriver.FIRE, 12, () -> Game.m_state == 29);
		GameDriver.waitFor("the day's first message or the dorm", 5000, () -> Game.m_state == 29 && Game.showMessage
			|| Game.m_state == 5);
	}

	static List<String> messages()
	{
		List<String> list = new ArrayList<>();
		for (String m : Game.StartOfDayMessages)
			if (m != null)
				list.add(m);
		return list;
	}
}
