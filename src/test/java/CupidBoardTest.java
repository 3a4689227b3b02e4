import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

import core.Game;
import minigame.MGCupidBoard;

/**
 * J23: the cupid board (state 6) after each attended date: FIRE leaves its title, FIRE starts the
 * wheel, FIRE stops it, and the cell it stops on (Game.mgBonus) changes the date's result.
 */
public class CupidBoardTest
{
	@Test
	public void theCellTheWheelStopsOnDecidesTheDate()
	{
		GameDriver.newGame();
		GameDriver.cheat(8); // Mass Couples: i and 7 - i, each couple with a date tonight
		GameDriver.waitForState(5, 3000);
		GameDriver.skipToTheBell();

		// the first couple: the whole-date bonus (+16 of 80) lifts the score to 9, the couple holds
		int base = toTheBoard();
		int trust = stat(0, 5), mood = stat(0, 4);
		spinAndStopOn(7);
		assertEquals(7, Game.mgBonus);
		int score = Game.m_globalAvgDateScore;
		assertEquals(base + 2, score);
		assertEquals(trust + 2 * score - 10, stat(0, 5));
		assertEquals(mood + 2 * score - 5, stat(0, 4));
		GameDriver.pressUntil("the date's end", GameDriver.FIRE, 3, () -> Game.m_state != 56);
		assertEquals("still a couple", 58, Game.m_state);
		assertEquals(7, Game.Student_CoupleIdx[0]);

		// the second couple: the penalty (-8 of 80) takes a point off, under 9 they break up
		base = toTheBoard();
		spinAndStopOn(5);
		assertEquals(5, Game.mgBonus);
		assertEquals(base - 1, Game.m_globalAvgDateScore);
		GameDriver.pressUntil("the date's end", GameDriver.FIRE, 3, () -> Game.m_state != 56);
		assertEquals("broken up", 59, Game.m_state);
		assertEquals(-1, Game.Student_CoupleIdx[1]);
		assertEquals(-1, Game.Student_CoupleIdx[6]);
	}

	/** FIRE through the date's intro and scores to the board; returns the score before it. */
	static int toTheBoard()
	{
		GameDriver.pressUntil("the cupid board", GameDriver.FIRE, 40, () -> Game.m_state == 6 && Game.minigame != null);
		return Game.m_globalAvgDateScore;
	}

	/** Plays the board: title, start, stop; the wheel lands on the given cell. */
	static void spinAndStopOn(int cell)
	{
		MGCupidBoard board = Game.minigame;
		assertEquals("the title", 0, board.State);
		GameDriver.pressUntil("the board", GameDriver.FIRE, 3, () -> board.State == 1);
		GameDriver.pressUntil("the wheel turning", GameDriver.FIRE, 3, () -> board.State == 2);
		int from = board.CursorPos;
		GameDriver.waitFor("the cursor moving", 2000, () -> board.CursorPos != from);
		Arrays.fill(board.Board, (byte)cell); // the cells are shuffled at random: all one kind here
		GameDriver.pressUntil("the wheel stopping", GameDriver.FIRE, 3, () -> board.State != 2);
		GameDriver.waitFor("the cell's bonus", 5000, () -> board.State == 5);
		int at = board.CursorPos;
		GameDriver.ticks(5);
		assertEquals("stopped", at, board.CursorPos);
		GameDriver.pressUntil("the date's results", GameDriver.FIRE, 3, () -> Game.m_state != 6);
		GameDriver.waitForStateSetUp(56, 8000);
	}

	static int stat(int student, int stat)
	{
		return Game.Student_Stats[student][stat] >> 16;
	}
}
