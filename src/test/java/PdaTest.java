import static org.junit.Assert.*;

import org.junit.Test;

import core.Game;
import core.Goal;
import core.SimUI;

/**
 * J18: the PDA (left soft key in an area): a student's stats on the home tab, the goals tab, and
 * the status tab with the chapter, the love points towards the next promotion, the day and the
 * rank; back out to the area.
 */
public class PdaTest
{
	@Test
	public void pdaShowsStatsGoalsAndStatus()
	{
		GameDriver.newGame();
		SimUI ui = SimUI.m_instance;
		// some love points first: the script's hang-out goal (20)
		GameDriver.hangOut(2);

		GameDriver.openPda();
		// home: the students; FIRE, RIGHT to the second, FIRE: the stats (no items yet)
		assertEquals(0, ui.PDAState);
		// FIRE enters the home tab's student list, and RIGHT then moves to the second student.
		GameDriver.press(GameDriver.FIRE);
		assertTrue(ui.PDAInSection);
		GameDriver.press(GameDriver.RIGHT);
		GameDriver.press(GameDriver.FIRE);
		assertEquals(12, ui.PDAState);
		assertTrue("the stats page", ui.showStats);
		assertEquals("the second student", 1, ui.studentSelectedIndex);
		// Each SOFT_LEFT backs out one level: from the stats to the home tab, then out of the
		// section.
		GameDriver.press(GameDriver.SOFT_LEFT);
		assertEquals(0, ui.PDAState);
		GameDriver.press(GameDriver.SOFT_LEFT);
		assertFalse(ui.PDAInSection);

		// goals: FIRE, then RIGHT to the next goal
		GameDriver.press(GameDriver.RIGHT);
		assertEquals(1, ui.PDAState);
		GameDriver.press(GameDriver.FIRE);
		assertTrue(ui.PDAInSection);
		int n = Goal.nCurrentGoals; // no OR goals here
		assertTrue(n > 1);
		GameDriver.press(GameDriver.RIGHT);
		assertEquals(1, ui.CurrentPDASectionItem);
		// Once RIGHT reaches the second goal, the label counts goals as "2/n".
		assertTrue(ui.ActionBarItemStr[1], ui.ActionBarItemStr[1].endsWith(" 2/" + n));
		assertEquals("Rewards:", ui.RewardsStr);
		GameDriver.press(GameDriver.SOFT_LEFT);
		assertFalse(ui.PDAInSection);

		// status: chapter, love points and target, day, rank
		GameDriver.press(GameDriver.RIGHT);
		assertEquals(2, ui.PDAState);
		assertEquals("Chapter 1 / 8", ui.ChapterStr);
		assertEquals("20", ui.LPStr);
		// The 20 love points come from the hang-out, against chapter 1's target of 40.
		assertEquals("40", ui.LPTargetStr);
		assertEquals("the first day", ": 0", ui.DayStr);
		assertEquals("Rank: Intern", ui.RankStr);
		// 20 of 40 fills half the bar's width less 2: 30 for a 62-wide bar, within 2 for rounding.
		assertTrue("the bar is half full", ui.LPProgressionMeterWidth > 0
			&& Math.abs(2 * ui.LPProgressionMeterWidth - (ui.LPProgressionWidth - 2)) <= 2);

		GameDriver.quitPda();
	}
}
