import org.junit.Test;

import core.Game;
import core.SimUI;

/** J9: LEAVE opens the campus map; UP/DOWN choose a building, FIRE loads its area. */
public class TravelTest
{
	@Test
	public void campusMapLoadsEachArea()
	{
		GameDriver.newGame();
		SimUI ui = SimUI.m_instance;
		for (int building = 1; building < 5; building++)
		{
			int leave = ui.ActionBarItemXPos.length - 2;
			GameDriver.pressUntil("LEAVE", GameDriver.LEFT, 6, () -> ui.CurrentItem == leave);
			GameDriver.waitFor("the view on LEAVE", 3000, () -> ui.vpDestReached);
			GameDriver.press(GameDriver.FIRE);
			GameDriver.waitForState(46, 5000);
			int target = building;
			GameDriver.pressUntil("building " + building, GameDriver.DOWN, 5, () -> ui.itemSelectedIndex == target);
			GameDriver.press(GameDriver.FIRE);
			int area = SimUI.MAP_AREA_INDEXES[building];
			GameDriver.waitFor("area " + area, 8000,
				() -> Game.m_state == 5 && Game.currentLocation == area && ui.areaLoaded && GameDriver.settled());
		}
	}
}
