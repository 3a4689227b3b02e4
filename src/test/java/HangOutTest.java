/*
 * Drives a fresh game: it chats with student 1, always taking the second answer, until that
 * student's trust drops below 30, then asks it to hang out and checks that no follower results.
 * Then student 2 is asked, and it becomes the follower once the game is back in state 5.
 */
import static org.junit.Assert.*;

import org.junit.Test;

import core.Game;
import dialog2.MMSceneState;

/** J11: hang out: refused while the student's trust is below 30, then a student who trusts follows. */
public class HangOutTest
{
	@Test
	public void aStudentWhoTrustsFollowsOneWhoDoesNotRefuses()
	{
		GameDriver.newGame();
		int rude = 1, friend = 2;
		// rude answers (the second choice) until the trust is below 30
		GameDriver.talkTo(rude);
		for (int chat = 0; GameDriver.trust(rude) >= 30; chat++)
		{
			assertTrue("trust falls", chat < 6);
			// The first chat is opened by talkTo itself; each later round has to reopen the chat
			// from the student menu, item 0.
			if (chat > 0)
			{
				GameDriver.studentMenu(rude);
				GameDriver.chooseStudentMenuItem(0);
				GameDriver.waitFor("the chat", 5000, () -> GameDriver.dialogReady() && GameDriver.settled());
			}
			GameDriver.chooseInDialog(1);
			GameDriver.finishDialog();
		}
		GameDriver.studentMenu(rude);
		GameDriver.chooseStudentMenuItem(1);
		GameDriver.waitFor("the hang-out talk", 5000, () -> GameDriver.dialogReady() && GameDriver.settled());
		assertEquals("the scene knows the trust is too low", 0, MMSceneState.mm_variable[6]);
		GameDriver.finishDialog();
		assertEquals(-1, Game.Follower);

		GameDriver.leaveTalk();
		GameDriver.talkTo(friend);
		GameDriver.finishDialog();
		GameDriver.studentMenu(friend);
		GameDriver.chooseStudentMenuItem(1);
		GameDriver.finishDialog();
		GameDriver.waitFor("the follower", 5000, () -> Game.Follower == friend && Game.m_state == 5);
		assertEquals("following", 2, Game.Student_State[friend]);
	}
}
