import static org.junit.Assert.*;

import org.junit.Test;

import core.Game;
import core.SimUI;

/**
 * J12: key '7' ends the hang-out; a student scheduled at a station of this area for the current
 * hour goes back to it, and can be talked to there (the student menu, 8).
 */
public class EndHangOutTest
{
	@Test
	public void key7SendsTheFollowerBackToTheStation()
	{
		GameDriver.newGame();
		SimUI ui = SimUI.m_instance;
		int s = 1, area = 1;
		GameDriver.hangOut(s);
		GameDriver.goTo(area);
		GameDriver.activity(0);
		GameDriver.schedule(Game.currentTimeSlot);
		GameDriver.waitForState(5, 5000);
		assertEquals(s, Game.Follower);
		assertEquals(-1, ui.ActivityStudentId[0]);

		GameDriver.press('7');
		assertEquals(-1, Game.Follower);
		assertEquals("at the scheduled activity", 1, Game.Student_State[s]);
		assertEquals(s, ui.ActivityStudentId[0]);
		GameDriver.waitFor("the view on the station", 3000, () -> ui.vpDestReached);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitForState(8, 3000);
		assertEquals(s, ui.Talker2ID);
	}
}
