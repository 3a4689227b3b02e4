import static org.junit.Assert.*;

import org.junit.Test;

import core.Game;
import core.SimUI;
import dialog2.MMSceneState;

/** J17: the stat quiz in a chat (16): a right answer (17, trust +10), then a wrong one (18, trust -5). */
public class StatQuizTest
{
	@Test
	public void aRightAndAWrongGuessOfTheStudentsStat()
	{
		GameDriver.newGame();
		int s = 1;
		GameDriver.talkTo(s);
		GameDriver.finishDialog();
		quiz(s, true);
		quiz(s, false);
	}

	/** Chats until the quiz topic (1) comes, then answers it. */
	static void quiz(int s, boolean right)
	{
		SimUI ui = SimUI.m_instance;
		for (int chat = 0;; chat++)
		{
			// Eight chats cover two rounds of four topics, so the quiz topic must have come by
			// then.
			assertTrue("the topics come in rounds of four", chat < 8);
			GameDriver.studentMenu(s);
			GameDriver.chooseStudentMenuItem(0);
			GameDriver.waitFor("the chat", 5000, () -> GameDriver.dialogReady() && GameDriver.settled());
			if (MMSceneState.mm_variable[5] == 1)
				break;
			GameDriver.finishDialog();
		}
		// Trust is read before answering, so the checked change comes only from the quiz.
		int trust = GameDriver.trust(s);
		GameDriver.chooseInDialog(0);
		GameDriver.waitFor("the quiz", 5000, () -> Game.m_state == 16 && GameDriver.settled());
		int stat = s % 4; // the stat the scene asks about
		// The stat's value sits in the upper 16 bits of its entry.
		assertEquals(Game.Student_Stats[s][stat] >> 16, ui.NGValues[ui.NGAnswer]);
		// The next choice is always wrong if there are two or more values; for example, with 3
		// values and answer 2 it picks 0.
		int answer = right ? ui.NGAnswer : (ui.NGAnswer + 1) % ui.NGValues.length;
		GameDriver.pressUntil("answer " + answer, GameDriver.RIGHT, 3, () -> ui.CurrentSubItem == answer);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitFor(right ? "right" : "wrong", 2000, () -> Game.m_state == (right ? 17 : 18));
		GameDriver.waitFor("the chat goes on", 8000, () -> GameDriver.dialogReady());
		GameDriver.finishDialog();
		assertEquals(trust + (right ? 10 : -5), GameDriver.trust(s));
	}
}
