import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import core.Game;
import core.Goal;
import core.SimUI;

/**
 * J27, in one game: code 5 on the title opens the chapter select (-40), which starts that
 * chapter (6), whose exams lead on to chapters 7 and 8; each entry of the cheat menu (LEFT RIGHT
 * LEFT LEFT RIGHT) does what its label says; code 3 toggles the manual camera (-20) and code 4
 * the wobble (-30).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CheatMenuTest
{
	static final int L = GameDriver.LEFT, R = GameDriver.RIGHT;

	@Test
	public void a_chapterSelectStartsTheChapterShown()
	{
		GameDriver.bootToMainMenu(false);
		// Code 5 is LEFT RIGHT RIGHT RIGHT RIGHT LEFT. Codes 3 and 4 differ from it only in the
		// last three keys.
		keys(L, R, R, R, R, L);
		GameDriver.waitForState(-40, 2000);
		SimUI ui = SimUI.m_instance;
		assertEquals("2", new String(ui.MenuText[ui.menuCheat1Idx]));
		// The selector starts at 2, so four UPs select 6.
		for (int i = 0; i < 4; i++)
			GameDriver.step(GameDriver.UP, () -> ui.menuSelectedChapter);
		assertEquals("6", new String(ui.MenuText[ui.menuCheat1Idx]));
		GameDriver.press(GameDriver.FIRE);
		// chapter 6's promotion replayed (phase 10), its screen, then its first day
		GameDriver.waitForState(45, 15000);
		assertEquals("Chapter 6: Love broker", new String(Game.chapterName));
		GameDriver.chapterFirstDay();
		// Chapter 6's promotion is phase 2 * 5, as Sim lays out two phases a chapter. The love
		// points and the next promotion are the targets of chapters 5 and 6.
		assertEquals(10, Game.currentPhase);
		assertEquals(5, Game.cupidRank);
		assertEquals(400, Game.lovePoints);
		assertEquals(540, Game.nextPromotion);
		assertEquals(0, Game.Day);
		assertEquals(8, Game.nUnlockedStudent);
		assertTrue(Game.PDAEnabled);
		assertTrue(Game.timeActive);
		assertTrue(Goal.nCurrentGoals > 0);
	}

	@Test
	public void b_eachEntryDoesWhatItsLabelSays()
	{
		SimUI ui = SimUI.m_instance;
		int money = Game.Money;
		cheat(3); // 1000 Olympos
		assertEquals(money + 1000, Game.Money);

		// Accomplish Goals: each goal done, then shown with its reward
		Goal[] goals = Arrays.copyOf(Goal.currentGoals, Goal.nCurrentGoals);
		money = Game.Money;
		int lp = Game.lovePoints;
		for (Goal g : goals)
			money += g.olympos;
		GameDriver.cheat(1);
		for (Goal g : goals)
			assertTrue(g.goalAccomplished);
		// This allows up to two presses for each goal's message and reward, plus three more.
		GameDriver.pressUntil("the rewards", GameDriver.FIRE, 2 * goals.length + 3, () -> Game.m_state == 5
			&& !Game.showMessage && Arrays.stream(goals).noneMatch(g -> Arrays.asList(Goal.currentGoals).contains(g)));
		assertEquals(money, Game.Money);
		assertTrue(Game.lovePoints > lp);

		cheat(7); // Emma is trustable: every trust 100 (the clock runs: some decay since)
		for (int s = 0; s < 8; s++)
			assertTrue(Game.Student_Stats[s][5] >= 99 << 16);
		cheat(6); // Set Stats to 100
		for (int s = 0; s < 8; s++)
			for (int j = 0; j < 6; j++)
				assertTrue(Game.Student_Stats[s][j] >= 99 << 16);
		cheat(9); // Mass Crushes: the girls on Felix (5)
		for (int s = 0; s < 4; s++)
			assertEquals(5, Game.Student_CrushIdx[s]);
		cheat(8); // Mass Couples: 0-7, 1-6, 2-5, 3-4
		for (int s = 0; s < 8; s++)
			assertEquals(7 - s, Game.Student_CoupleIdx[s]);

		// the key-9 toggles: the activity hot-key puts students in the hour's activities, time
		// skipping adds an hour a tick
		GameDriver.cheat(4);
		GameDriver.waitFor("the menu again", 2000, () -> Game.m_state == -2 && Game.cheatEnableActivityRandom);
		assertEquals("Disable activity hotkey", new String(ui.MenuChoices[ui.menuCheat1Idx][4]));
		play();
		int slot = Game.currentTimeSlot;
		// Before the hotkey, no student has an activity in the current slot.
		assertTrue(Arrays.stream(Game.Student_Schedule).allMatch(day -> day[slot] == -1));
		GameDriver.press('9');
		assertTrue(Arrays.stream(Game.Student_Schedule).anyMatch(day -> day[slot] != -1));
		GameDriver.answerMessages(); // a mood change, if any
		GameDriver.cheat(4);
		play();
		GameDriver.cheat(5);
		GameDriver.waitFor("the menu again", 2000, () -> Game.m_state == -2 && Game.cheatEnableTimeSkipping);
		assertFalse(Game.cheatEnableActivityRandom);
		play();
		GameDriver.answerMessages();
		GameDriver.step('9', () -> Game.currentTimeSlot);
		assertTrue(Game.currentTimeSlot > slot);

		// 1000 LP: the love points reach the promotion, and the script starts the exam (phase 11);
		// the exam passed, chapter 7's promotion resets the couples of students 0 and 7
		exam(11);
		promotion(6);
		assertEquals(-1, Game.Student_CoupleIdx[0]);
		// The promotion undoes only the couple of 0 and 7, and 1 and 6 stay a couple.
		assertEquals(-1, Game.Student_CoupleIdx[7]);
		assertEquals(6, Game.Student_CoupleIdx[1]);
		GameDriver.chapterFirstDay();
		exam(13);
		promotion(7);
		GameDriver.chapterFirstDay();
		exam(15); // the last chapter's: the four couples
		assertEquals(4, Goal.nCurrentGoals);

		// Go to phase: the selector starts at the current phase; down from 0 wraps to the last
		GameDriver.cheat(0);
		GameDriver.waitForState(-3, 2000);
		assertEquals("15", new String(ui.MenuText[ui.menuCheat1Idx]));
		int last = Game.nPhases - 1;
		// Fifteen DOWNs reach phase 0 and the sixteenth wraps to the last phase.
		for (int i = 15; i >= 0; i--)
			GameDriver.step(GameDriver.DOWN, () -> ui.menuSelectedPhase);
		assertEquals(last, ui.menuSelectedPhase);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitForDorm();
		assertEquals(last, Game.currentPhase);
	}

	@Test
	public void c_codes3And4ToggleTheManualCameraAndTheWobble() throws Exception
	{
		SimUI ui = SimUI.m_instance;
		keys(L, R, R, L, L, R); // code 3
		GameDriver.waitFor("the manual camera", 2000, () -> ui.areaManualMoving);
		assertEquals(5, Game.m_state);
		assertFalse(Game.cheat4Activated);
		// vpY is private, so the test reads it by reflection.
		Field vpY = SimUI.class.getDeclaredField("vpY");
		vpY.setAccessible(true);
		short y = vpY.getShort(ui);
		GameDriver.hold(GameDriver.UP, 5);
		assertTrue("held UP pans the camera", vpY.getShort(ui) < y);

		keys(L, R, R, L, L, L); // code 4
		GameDriver.waitFor("the wobble", 2000, () -> Game.cheat4Activated);
		assertEquals(5, Game.m_state);
		// Code 3 again turns the manual camera off.
		keys(L, R, R, L, L, R);
		GameDriver.waitFor("the camera back", 2000, () -> !ui.areaManualMoving);
	}

	/** A cheat entry that goes back to play. */
	static void cheat(int entry)
	{
		GameDriver.cheat(entry);
		// The 8 s wait covers the 4 s alert with room to spare.
		GameDriver.waitForState(5, 8000); // a new goal's alert takes 4 s
	}

	/** 1000 LP: the love points at the target, the exam (the phase) starts. */
	static void exam(int phase)
	{
		cheat(2);
		// The love points stop at the target rather than rising the full 1000.
		assertEquals(Game.nextPromotion, Game.lovePoints);
		assertTrue(Goal.promotionExam);
		GameDriver.waitFor("the exam", 3000, () -> Game.currentPhase == phase);
		GameDriver.waitForState(5, 8000);
	}

	/** Accomplish Goals: the exam passed, the mentor's promotion box, the chapter's screen at the rank. */
	static void promotion(int rank)
	{
		GameDriver.cheat(1);
		GameDriver.pressUntil("the promotion box", GameDriver.FIRE, 10, () -> Game.m_state == 37);
		GameDriver.pressUntil("the chapter screen", GameDriver.FIRE, 20, () -> Game.m_state == 45);
		assertEquals(rank, Game.cupidRank);
		assertTrue(new String(Game.chapterName).startsWith("Chapter " + (rank + 1) + ":"));
		assertFalse(Goal.promotionExam);
		GameDriver.waitForState(45, 5000);
	}

	/** From the cheat menu, back (-6) to play. */
	static void play()
	{
		GameDriver.pressUntil("play", GameDriver.SOFT_LEFT, 3, () -> Game.m_state == 5);
	}

	static void keys(int... keys)
	{
		for (int k : keys)
			GameDriver.press(k);
	}
}
