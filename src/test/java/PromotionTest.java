import static org.junit.Assert.*;

import org.junit.Test;

import core.Game;
import core.Goal;
import core.SimUI;
import dialog2.MMSceneState;

/**
 * J25: a goal generated from chapter 1's list and the script's goal are completed by play, each
 * with its reward message, love points and money; reaching nextPromotion starts the exam; the
 * exam's goal done brings the promotion box (37) and chapter 2's screen (45).
 */
public class PromotionTest
{
	/**
	 * This is the dialog box type that holds a choice, awaited before answering.
	 */
	static final int CHOICE = 2;

	@Test
	public void goalsDoneInPlayLeadToTheExamAndTheNextChapter()
	{
		GameDriver.newGame();
		SimUI ui = SimUI.m_instance;
		assertEquals(0, Game.cupidRank);
		assertEquals(40, Game.nextPromotion);

		// chapter 1's list gives trust goals: chat with that student, friendly, until it is met
		Goal trust = goal(0);
		assertNotNull("a trust goal", trust);
		int s = trust.student1;
		String trustName = new String(trust.getName());
		GameDriver.talkTo(s);
		// Up to six chats; a chat that completes the goal ends in the area (state 5) and stops the
		// loop.
		for (int i = 0; i < 6 && Game.m_state != 5; i++)
		{
			if (i > 0)
			{
				GameDriver.chooseStudentMenuItem(0); // chat
				GameDriver.waitFor("the chat", 5000, () -> GameDriver.dialogReady() && GameDriver.settled());
			}
			GameDriver.pressUntil("the choice", GameDriver.FIRE, 3, () -> Game.m_scene.m_box.m_type == CHOICE);
			if (MMSceneState.mm_variable[5] == 1)
				GameDriver.press(GameDriver.RIGHT); // no stat quiz
			GameDriver.press(GameDriver.FIRE);
			GameDriver.finishDialog();
		}
		assertTrue(trust(s) >= trust.value1);
		leaveStudentMenu(ui);
		rewardMessage(ui, trustName);
		// This is the first goal done and it sets love points and money to exactly its reward, so
		// both start at zero.
		assertEquals(trust.lp, Game.lovePoints);
		assertEquals(trust.olympos, Game.Money);
		// Kept so the later rewards can be checked as differences.
		int lp = Game.lovePoints, money = Game.Money;
		GameDriver.press(GameDriver.FIRE);

		// the script's goal: hang out with a student (20 love points, 50 money), reaching 40
		Goal hangOut = goal(18);
		String hangOutName = new String(hangOut.getName());
		GameDriver.talkTo(s);
		GameDriver.chooseStudentMenuItem(1); // hang out
		GameDriver.waitFor("the hang-out talk", 5000, () -> GameDriver.dialogReady() && GameDriver.settled());
		GameDriver.finishDialog();
		assertEquals(s, Game.Follower);
		rewardMessage(ui, hangOutName);
		assertEquals(lp + 20, Game.lovePoints);
		assertEquals(money + 50, Game.Money);
		// 20 from the trust goal plus 20 from the hang-out lands exactly on the target of 40.
		assertEquals(Game.nextPromotion, Game.lovePoints);
		assertTrue("the exam starts", Goal.promotionExam);
		GameDriver.press(GameDriver.FIRE);

		// the exam: chat with a student, done in order; its reward is money only
		GameDriver.waitFor("the exam goal", 5000, () -> Game.currentPhase == 1 && goal(17) != null);
		GameDriver.waitForState(5, 5000);
		Goal exam = goal(17);
		assertEquals(1, Goal.nCurrentGoals);
		String examName = new String(exam.getName());
		// Any student but s, wrapping 7 to 0.
		int t = (s + 1) % 8;
		GameDriver.talkTo(t);
		GameDriver.pressUntil("the choice", GameDriver.FIRE, 3, () -> Game.m_scene.m_box.m_type == CHOICE);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.finishDialog();
		leaveStudentMenu(ui);
		rewardMessage(ui, examName);
		// The exam pays money only, so love points stay at nextPromotion.
		assertEquals("no love points in an exam", Game.nextPromotion, Game.lovePoints);
		assertEquals(money + 50 + exam.olympos, Game.Money);
		GameDriver.press(GameDriver.FIRE);

		// the mentor's talk sets scene variable 23: the promotion box, then chapter 2
		GameDriver.waitFor("the mentor", 10000, () -> GameDriver.dialogReady() && Game.talkingTo == 9);
		// Up to five FIREs through the mentor's lines until the promotion box shows.
		GameDriver.pressUntil("the promotion box", GameDriver.FIRE, 5, () -> Game.m_state == 37);
		GameDriver.waitForState(37, 10000);
		GameDriver.pressUntil("the chapter screen", GameDriver.FIRE, 20, () -> Game.m_state == 45);
		assertEquals(1, Game.cupidRank);
		// Chapter 2's target is 100.
		assertEquals(100, Game.nextPromotion);
		assertFalse(Goal.promotionExam);
		GameDriver.waitForState(45, 5000);
		GameDriver.chapterFirstDay();
		assertTrue("chapter 2's goals", Goal.nCurrentGoals > 0 && goal(17) == null);
	}

	static Goal goal(int type)
	{
		for (int i = 0; i < Goal.nCurrentGoals; i++)
			if (Goal.currentGoals[i].type == type)
				return Goal.currentGoals[i];
		return null;
	}

	static int trust(int s)
	{
		// Trust is kept in the upper 16 bits, so 0x001E0000 gives 30.
		return Game.Student_Stats[s][5] >> 16;
	}

	/** A dialog that completes a goal ends in the area; otherwise the student menu is left. */
	static void leaveStudentMenu(SimUI ui)
	{
		if (Game.m_state != 5)
			GameDriver.chooseStudentMenuItem(ui.MenuChoices[ui.menuStudentIdx].length - 1);
		GameDriver.waitFor("the dorm", 5000, () -> Game.m_state == 5);
	}

	/** The goal-complete message with the goal's name shows in the area. */
	static void rewardMessage(SimUI ui, String goalName)
	{
		// Matching the goal's name ties the message to this goal and not to an earlier one.
		GameDriver.waitFor("the message of " + goalName, 5000,
			() -> Game.m_state == 5 && Game.showMessage && ui.msgText != null && goalName.equals(new String(ui.msgText)));
	}
}
