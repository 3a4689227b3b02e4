import static org.junit.Assert.*;

import org.junit.Test;

import core.Game;
import core.SimUI;

/**
 * J22: after 03:00 the bell (28), then tonight's dates one by one: the intro, each student's
 * per-stat scores and the average, the cupid board, the results on trust, mood and money, a couple
 * made (score 9 or more), and a stood-up date.
 */
public class EveningDatesTest
{
	@Test
	public void tonightsDatesMakeACoupleAndLeaveOneStudentWaiting()
	{
		GameDriver.newGame();
		askForADate(0, 4); // she asks: pending (1)
		askForADate(4, 0); // he says yes: confirmed (2)
		askForADate(1, 5); // he is never asked: she will wait
		GameDriver.pressUntil("the dorm", GameDriver.SOFT_LEFT, 3, () -> Game.m_state == 5);
		GameDriver.waitForState(5, 3000);
		GameDriver.cheat(6); // stats to 100: whatever the board gives, the date scores 9 or more

		GameDriver.skipToTheBell();
		assertFalse(Game.timeActive);
		int money = Game.Money;
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitForStateSetUp(52, 8000);
		assertEquals(0, Game.currentDate);
		assertEquals(name(0) + " and " + name(4) + " are on a date tonight!", SimUI.m_instance.DateIntroStr);

		// the scores: one FIRE a step, each student's four stats, then the average
		GameDriver.pressUntil("the scores", GameDriver.FIRE, 4, () -> Game.m_state == 53);
		GameDriver.pressUntil("the average", GameDriver.FIRE, 8, () -> SimUI.m_instance.m_avgGlobalScore == 10);
		for (int i = 0; i < 4; i++)
		{
			assertEquals(10, SimUI.m_instance.StatsDateScore1[i]);
			assertEquals(10, SimUI.m_instance.StatsDateScore2[i]);
		}

		GameDriver.pressUntil("the cupid board", GameDriver.FIRE, 6, () -> Game.m_state == 6);
		GameDriver.pressUntil("the date's results", GameDriver.FIRE, 40, () -> Game.m_state == 56);
		GameDriver.waitForStateSetUp(56, 8000);
		int score = Game.m_globalAvgDateScore;
		assertTrue("score " + score, score >= 9);
		assertEquals(money + 10 * score, Game.Money);
		assertEquals("trust at its cap", 100, Game.Student_Stats[4][5] >> 16);

		GameDriver.pressUntil("a couple made", GameDriver.FIRE, 3, () -> Game.m_state == 57);
		assertEquals(4, Game.Student_CoupleIdx[0]);
		assertEquals(0, Game.Student_CoupleIdx[4]);
		assertEquals(name(0) + " and " + name(4) + " are now a couple!", SimUI.m_instance.DateIntroStr);

		// the next date: she came, he never knew
		GameDriver.pressUntil("the next date", GameDriver.FIRE, 4, () -> Game.m_state == 52);
		GameDriver.waitForStateSetUp(52, 8000);
		assertEquals(1, Game.currentDate);
		assertEquals(name(1) + " waited all night, but " + name(5) + " never came.", SimUI.m_instance.DateIntroStr);
		assertEquals("trust -20", 80, Game.Student_Stats[1][5] >> 16);
		assertEquals("mood -100", 0, Game.Student_Stats[1][4]);
		GameDriver.press(GameDriver.FIRE);
		assertTrue("her mood's message", Game.showMessage);
		GameDriver.pressUntil("the summary of the day", GameDriver.FIRE, 3, () -> Game.m_state == 32);
	}

	/** Talks to the student and sets up a date with the other (student menu, scene type 1). */
	static void askForADate(int student, int with)
	{
		GameDriver.talkTo(student);
		if (Game.m_state == 42)
		{
			GameDriver.finishDialog(); // the first talk is the intro
			GameDriver.studentMenu(student);
		}
		GameDriver.chooseStudentMenuItem(2);
		GameDriver.waitFor("the partner list", 5000, () -> SimUI.m_instance.studentSelectInAreaInit && GameDriver.settled());
		GameDriver.pickStudent(with);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitFor("the date's dialog", 5000, () -> GameDriver.dialogReady() && !SimUI.m_instance.studentSelectInAreaInit);
		GameDriver.finishDialog();
		GameDriver.leaveTalk();
	}

	static String name(int student)
	{
		return Game.getWords(Game.Student_Names[student]);
	}
}
