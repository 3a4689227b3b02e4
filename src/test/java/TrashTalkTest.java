import static org.junit.Assert.*;

import org.junit.Test;

import core.Game;

/**
 * J14: trash talk about a partner or a crush (couples and crushes from the cheat menu): without
 * enough trust both students lose 10; with it the couple is broken and their date no longer
 * confirmed, or the crush is cleared and the couples stay.
 */
public class TrashTalkTest
{
	@Test
	public void trashTalkBreaksACoupleOrACrushOrCostsTrust()
	{
		GameDriver.newGame();
		// With couples i and 7 - i, boy 6 pairs with 1, girl 3 with 4, and student 5 with 2.
		GameDriver.cheat(8); // couples i and 7 - i, with their dates tonight
		GameDriver.waitForState(5, 3000);
		GameDriver.cheat(9); // the girls get a crush on student 5
		GameDriver.waitForState(5, 3000);
		int boy = 6, partner = 1, girl = 3;
		assertEquals(partner, Game.Student_CoupleIdx[boy]);
		assertEquals(5, Game.Student_CrushIdx[girl]);

		// the boy's first talk, then trash talk about his partner: not trusted enough
		GameDriver.talkTo(boy);
		GameDriver.finishDialog();
		GameDriver.studentMenu(boy);
		int trust = GameDriver.trust(boy), partnerTrust = GameDriver.trust(partner);
		// Entry 3 of the student menu is trash talk.
		GameDriver.chooseStudentMenuItem(3);
		trashTalk(boy, partner);
		// Without enough trust, both the talker and the student talked about lose 10.
		assertEquals(trust - 10, GameDriver.trust(boy));
		assertEquals(partnerTrust - 10, GameDriver.trust(partner));
		assertEquals(partner, Game.Student_CoupleIdx[boy]);
		GameDriver.leaveTalk();
		// Leaving can end on state 47 first; SOFT_LEFT takes it back to the area (5).
		if (Game.m_state == 47)
			GameDriver.press(GameDriver.SOFT_LEFT);
		GameDriver.waitForState(5, 3000);
		GameDriver.cheat(7); // everyone trusts
		GameDriver.waitForState(5, 3000);

		// from the student menu (8): the couple is broken, their date no longer confirmed
		GameDriver.talkTo(boy);
		// After the first talk, a talk opens straight on the student menu (8).
		assertEquals(8, Game.m_state);
		GameDriver.chooseStudentMenuItem(3);
		trashTalk(boy, partner);
		assertEquals(-1, Game.Student_CoupleIdx[boy]);
		assertEquals(-1, Game.Student_CoupleIdx[partner]);
		// The date entry packs the boy in the high byte and the partner in the low byte: (6 << 8)
		// | 1 = 1537. It stays in place; only its state drops.
		assertEquals((boy << 8) | partner, Game.dateTonight[1]);
		assertTrue("the date is not confirmed", Game.dateState[1] < 2);
		GameDriver.leaveTalk();

		// the girl's talk about her crush, not her partner: the crush ends, the couples stay
		GameDriver.talkTo(girl);
		GameDriver.finishDialog();
		GameDriver.studentMenu(girl);
		GameDriver.chooseStudentMenuItem(3);
		// Girl 3's crush is 5, not her partner 4.
		trashTalk(girl, 5);
		assertEquals(-1, Game.Student_CrushIdx[girl]);
		// Both couples, 3 with 4 and 5 with 2, stay intact.
		assertEquals(4, Game.Student_CoupleIdx[girl]);
		assertEquals(2, Game.Student_CoupleIdx[5]);
	}

	/** The trash-talk dialog: the first choice, to the end. */
	static void trashTalk(int talker, int about)
	{
		GameDriver.waitFor("the trash talk", 5000, () -> GameDriver.dialogReady() && GameDriver.settled());
		assertEquals(3, Game.dialogType);
		assertEquals(about, Game.talkingAbout);
		GameDriver.chooseInDialog(0);
		GameDriver.finishDialog();
	}
}
