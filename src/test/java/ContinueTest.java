import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

import core.Game;
import core.Goal;
import core.SimUI;

/**
 * J3: a game saved from the in-game menu, then quit to the title; Continue brings back the day,
 * the time, the money, the love points, the phase and its goals, tonight's dates and each
 * student's stats, mood, schedule, couple, crush and items.
 */
public class ContinueTest
{
	@Test
	public void continueBringsBackTheSavedGame()
	{
		GameDriver.newGame();
		SimUI ui = SimUI.m_instance;
		cheat(3); // money
		cheat(9); // the girls' crushes on Felix
		cheat(8); // the couples 0-7, 1-6, 2-5, 3-4, and their dates tonight
		int boy = 4, girl = 1;

		// an item for him from the store
		GameDriver.openPda();
		GameDriver.storeEntry(1);
		GameDriver.pressUntil("him", GameDriver.RIGHT, 8, () -> ui.studentSelectedIndex == boy);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.press(GameDriver.FIRE); // his first item
		GameDriver.pressUntil("buy", GameDriver.DOWN, 2, () -> ui.itemSelectedIndex == 1);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.press(GameDriver.FIRE); // yes
		GameDriver.answerMessage(Game.getWords(3535)); // the first item's tip
		GameDriver.press(GameDriver.FIRE);
		GameDriver.quitPda();
		assertTrue(Game.Student_HasItem(boy, (byte)1));

		// she hangs out (a goal: love points), does an activity and puts it in her schedule
		GameDriver.hangOut(girl);
		GameDriver.goTo(1);
		GameDriver.activity(0);
		GameDriver.schedule(5);
		GameDriver.waitForState(5, 5000);
		assertEquals(3, Game.Student_Schedule[girl][5]);
		assertTrue(Game.lovePoints > 0);

		InGameMenuTest.open(); // the clock stops
		String saved = snapshot();
		InGameMenuTest.choose(ui, 1); // save
		GameDriver.waitFor("saved", 3000, () -> Game.showMessageFromIGM);
		assertEquals(Game.getWords(136), new String(ui.msgText));
		GameDriver.press(GameDriver.FIRE);
		InGameMenuTest.quitToTheTitle(ui);

		// Continue: the save is read in one tick, then the area loads; the clock waits for it
		GameDriver.chooseMainMenuItem(0);
		GameDriver.waitFor("the save read", 15000, () -> Game.m_state == 5);
		int tick = SimUI.boxSelectionIdx; // counts the ticks
		GameDriver.waitFor("the next tick", 2000, () -> SimUI.boxSelectionIdx != tick);
		assertTrue("the area still loads", Game.m_loading);
		assertEquals(saved, snapshot());
		GameDriver.waitFor("the dorm", 15000, () -> Game.m_state == 5 && Game.currentLocation == 4 && SimUI.m_instance.areaLoaded);
	}

	/** What the save holds, as text. */
	static String snapshot()
	{
		StringBuilder b = new StringBuilder();
		b.append("day ").append(Game.Day).append(" slot ").append(Game.currentTimeSlot).append(' ').append(Game.Time)
			.append(" money ").append(Game.Money).append(" lp ").append(Game.lovePoints).append('/').append(Game.nextPromotion)
			.append(" phase ").append(Game.currentPhase).append(" rank ").append(Game.cupidRank).append("\ngoals");
		for (int i = 0; i < Goal.nCurrentGoals; i++)
		{
			Goal g = Goal.currentGoals[i];
			b.append(' ').append(new String(g.getName())).append(g.goalAccomplished ? " (done)" : "").append(';');
		}
		b.append("\ndates");
		for (int d = 0; d < Game.nbDatesTonight; d++)
			b.append(' ').append(Game.dateTonight[d]).append('/').append(Game.dateState[d]);
		for (int s = 0; s < 8; s++)
		{
			b.append("\nstudent ").append(s).append(" stats");
			for (int st : Game.Student_Stats[s])
				b.append(' ').append(st >> 16);
			b.append(" mood ").append(Game.Student_MoodState[s]).append(" schedule ").append(Arrays.toString(Game.Student_Schedule[s]))
				.append(" couple ").append(Game.Student_CoupleIdx[s]).append(" crush ").append(Game.Student_CrushIdx[s])
				.append(" items ").append(Game.Student_Items[s]);
		}
		return b.toString();
	}

	static void cheat(int entry)
	{
		GameDriver.cheat(entry);
		GameDriver.waitForState(5, 8000);
	}
}
