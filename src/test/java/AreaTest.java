import static org.junit.Assert.*;

import org.junit.Test;

import core.Game;
import core.SimUI;

/** J8: the action bar, using an item, the clock and the students' stats over a day, to 03:00. */
public class AreaTest
{
	@Test
	public void actionBarClockAndDecayRunToTheEndOfTheDay()
	{
		GameDriver.newGame();
		SimUI ui = SimUI.m_instance;
		assertEquals(0, ui.CurrentItem);
		GameDriver.press(GameDriver.RIGHT);
		GameDriver.press(GameDriver.RIGHT);
		assertEquals(2, ui.CurrentItem);
		GameDriver.press(GameDriver.LEFT);
		assertEquals(1, ui.CurrentItem);

		// the flaw stat decays as game minutes pass, one a second
		int flaw = Game.Student_FlawStatIdx[0];
		String start = new String(Game.Time);
		int before = Game.Student_Stats[0][flaw];
		// Zero-padded "hh:mm" strings compare like times within one turn of the dial.
		GameDriver.waitFor("two game minutes", 5000, () -> new String(Game.Time).compareTo(start) > 0);
		assertTrue(Game.Student_Stats[0][flaw] < before);

		// FIRE uses the item: the dorm's schedule item opens the student list
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitFor("the student list", 3000, () -> Game.m_state == 47);
		GameDriver.pressUntil("the dorm", GameDriver.SOFT_LEFT, 3, () -> Game.m_state == 5);

		// time skipping (cheat menu) runs the clock over the six slots to 03:00
		GameDriver.cheat(5);
		GameDriver.pressUntil("back in the dorm", GameDriver.SOFT_LEFT, 3, () -> Game.m_state == 5);
		int slot = Game.currentTimeSlot;
		// With time skipping on, one tick of '9' advances exactly one slot.
		GameDriver.hold('9', 1);
		assertEquals(slot + 1, Game.currentTimeSlot);
		// Twelve more ticks are more than the slots left, so the day runs out and the bell
		// follows.
		GameDriver.hold('9', 12);
		GameDriver.waitFor("the bell of the evening", 5000, () -> Game.m_state == 28);
		assertEquals("03:00", new String(Game.Time));
	}
}
