import static org.junit.Assert.*;

import org.junit.Test;

import core.Game;
import core.SimUI;

/**
 * J15: an activity with the follower at a station: the question, the activity (44), its result
 * (19: the stat by the intensity, the mood, one hour), adding it to the schedule (33) and the
 * schedule editor (20): a free slot, a slot the follower already uses (35), a slot another
 * student holds (34). The mood message after an activity does not apply it again.
 */
public class ActivityTest
{
	static final int AREA = 1;

	@Test
	public void activitiesRaiseTheStatAndGoIntoTheSchedule()
	{
		GameDriver.newGame();
		SimUI ui = SimUI.m_instance;
		int a = 1, b = 2;
		GameDriver.hangOut(a);
		GameDriver.goTo(AREA);

		// station 0, the lightest: stat +1, mood +5, an hour passes; then into a free slot
		int stat = stat(a, AREA), mood = stat(a, 4);
		String time = GameDriver.activity(0);
		assertEquals(stat + 1, stat(a, AREA));
		assertEquals(mood + 5, stat(a, 4));
		assertEquals(hourLater(time), new String(Game.Time));
		int slot = 5;
		GameDriver.schedule(slot);
		GameDriver.waitForState(5, 5000);
		// A schedule entry is area * 3 + station, so station 0 of area 1 is stored as 3.
		assertEquals(AREA * 3, Game.Student_Schedule[a][slot]);

		// station 1 (stat +2, mood -2) with the mood at the foot of its band: the mood message
		// shows (30); confirming it does not apply the activity again. (The mood is set here: play
		// would take days to bring it down.)
		Game.Student_Stats[a][4] = 21 << 16;
		stat = stat(a, AREA);
		time = GameDriver.activity(1);
		GameDriver.waitForState(30, 3000);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitForStateSetUp(19, 3000);
		assertEquals(stat + 2, stat(a, AREA));
		assertEquals(19, stat(a, 4));
		assertEquals(hourLater(time), new String(Game.Time));
		// the follower has station 0 in that slot: asked to replace it (35), yes
		GameDriver.schedule(slot);
		GameDriver.waitForState(35, 3000);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitForState(5, 5000);
		assertEquals(AREA * 3 + 1, Game.Student_Schedule[a][slot]);

		// another follower at station 1: the slot is the first one's, asked to kick them (34)
		GameDriver.press('7');
		GameDriver.goTo(4);
		GameDriver.hangOut(b);
		GameDriver.goTo(AREA);
		GameDriver.activity(1);
		GameDriver.schedule(slot);
		GameDriver.waitForState(34, 3000);
		// Pressing RIGHT at most twice brings the menu to item 0, the yes answer.
		GameDriver.pressUntil("yes", GameDriver.RIGHT, 2, () -> ui.CurrentMenuItem == 0);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitForState(5, 5000);
		// The first follower loses the slot to the second.
		assertEquals(-1, Game.Student_Schedule[a][slot]);
		assertEquals(AREA * 3 + 1, Game.Student_Schedule[b][slot]);
	}

	static int stat(int s, int i)
	{
		// This drops the 16 fraction bits and keeps the whole stat.
		return Game.Student_Stats[s][i] >> 16;
	}

	/** "hh:mm" an hour later on the game's 12-hour dial. */
	static String hourLater(String time)
	{
		// The hour maps as 12 to 1 and 11 to 12, so "12:30" becomes "01:30".
		int h = Integer.parseInt(time.substring(0, 2)) % 12 + 1;
		return (h < 10 ? "0" : "") + h + time.substring(2);
	}
}
