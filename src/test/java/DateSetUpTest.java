import static org.junit.Assert.*;

import org.junit.Test;

import core.Game;
import core.SimUI;

/**
 * J13: a girl is set up with a boy from the student menu (8, 13, 100, dialog type 1): a pending
 * date; the boy set up with her from his side confirms it (2); her talk about the date (type 6)
 * cancels it.
 */
public class DateSetUpTest
{
	@Test
	public void aDateIsAskedConfirmedAndCancelled()
	{
		GameDriver.newGame();
		SimUI ui = SimUI.m_instance;
		int girl = 1, boy = 5;
		GameDriver.talkTo(girl);
		GameDriver.finishDialog();
		GameDriver.leaveTalk();

		GameDriver.talkTo(girl);
		GameDriver.chooseStudentMenuItem(2);
		GameDriver.waitForState(100, 3000);
		GameDriver.pickStudent(boy);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitFor("the date dialog", 5000, () -> GameDriver.dialogReady() && GameDriver.settled());
		assertEquals(1, Game.nbDatesTonight);
		assertEquals("the boy high, the girl low", boy << 8 | girl, Game.dateTonight[0]);
		assertEquals("asked by the girl's side", 1, Game.dateState[0]);
		GameDriver.finishDialog();
		GameDriver.leaveTalk();

		// the boy's first talk, then the set-up from the menu at its end
		GameDriver.talkTo(boy);
		GameDriver.finishDialog();
		GameDriver.studentMenu(boy);
		GameDriver.chooseStudentMenuItem(2);
		GameDriver.waitFor("the partner list", 3000, () -> ui.studentSelectInAreaInit);
		GameDriver.pickStudent(girl);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitFor("the date dialog", 5000, () -> GameDriver.dialogReady() && !ui.studentSelectInAreaInit);
		assertEquals(1, Game.nbDatesTonight);
		assertEquals("confirmed", 2, Game.dateState[0]);
		GameDriver.finishDialog();
		GameDriver.leaveTalk();

		// her talk about the date: "cancel it"
		GameDriver.talkTo(girl);
		int trust = GameDriver.trust(girl);
		GameDriver.chooseStudentMenuItem(2);
		GameDriver.waitFor("the date talk", 5000, () -> GameDriver.dialogReady() && GameDriver.settled());
		assertEquals(6, Game.dialogType);
		GameDriver.chooseInDialog(1);
		GameDriver.finishDialog();
		assertEquals(trust - 5, GameDriver.trust(girl));
		assertEquals("no longer confirmed: she will not come", 0, Game.dateState[0]);
	}

}
