import org.junit.Test;

import core.SimUI;

/** J9: LEAVE opens the campus map; UP/DOWN choose a building, FIRE loads its area. */
public class TravelTest
{
	@Test
	public void campusMapLoadsEachArea()
	{
		GameDriver.newGame();
		// Buildings 1 to 4; entry 0 is never travelled to.
		for (int building = 1; building < 5; building++)
			GameDriver.goTo(SimUI.MAP_AREA_INDEXES[building]);
	}
}
