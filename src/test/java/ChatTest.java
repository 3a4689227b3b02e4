import static org.junit.Assert.*;

import org.junit.Test;

import core.Game;
import dialog2.MMSceneState;

/**
 * J10: a chat from the dorm's list (the first talk goes straight to the intro) and from the
 * student menu (8): FIRE advances the text, LEFT/RIGHT and FIRE pick a choice, the trust changes.
 */
public class ChatTest
{
	@Test
	public void choicesInAChatChangeTheStudentsTrust()
	{
		GameDriver.newGame();
		int s = 1;
		GameDriver.talkTo(s);
		// Variable 5 is -1 for the intro chat. Later chats hold the topic, 0 to 3, which indexes
		// the table below.
		assertEquals("the first talk is the intro chat", -1, MMSceneState.mm_variable[5]);
		int trust = GameDriver.trust(s);
		GameDriver.pressUntil("the choice", GameDriver.FIRE, 3, () -> Game.m_scene.m_box.m_type == 2);
		GameDriver.press(GameDriver.RIGHT);
		assertEquals(1, Game.dialogCurrentChoice);
		GameDriver.press(GameDriver.LEFT);
		assertEquals(0, Game.dialogCurrentChoice);
		GameDriver.press(GameDriver.FIRE);
		// The first choice of the intro gives +5 trust.
		GameDriver.waitFor("trust +5", 2000, () -> GameDriver.trust(s) == trust + 5);
		GameDriver.finishDialog();
		GameDriver.leaveTalk();

		GameDriver.talkTo(s);
		assertEquals("the student menu", 8, Game.m_state);
		GameDriver.chooseStudentMenuItem(0);
		GameDriver.waitFor("the chat", 5000, () -> GameDriver.dialogReady() && GameDriver.settled());
		int topic = MMSceneState.mm_variable[5];
		int before = GameDriver.trust(s);
		GameDriver.chooseInDialog(1);
		// the second choice of each topic: rude (-10), no quiz (0), a wrong yes/no answer (-5)
		int expected = before + new int[] { -10, 0, -5, -10 }[topic];
		GameDriver.finishDialog();
		assertEquals("topic " + topic, expected, GameDriver.trust(s));
	}
}
