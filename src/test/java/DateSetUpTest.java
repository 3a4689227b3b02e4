import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import core.Game;
import core.SimUI;
import kernel.KCanvas;

/**
 * J13: a girl is set up with a boy from the student menu (8, 13, 100: the boys' icons evenly
 * spaced; dialog type 1): a pending date; the boy set up with her from his side confirms it (2);
 * her talk about the date (type 6) cancels it. The manual camera's code (3) in the partner list
 * leaves its way back as it was.
 */
public class DateSetUpTest
{
	@Test
	public void aDateIsAskedConfirmedAndCancelled() throws Exception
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
		GameDriver.ticks(3);
		assertIconsEvenlySpaced(ui);
		// code 3 toggles the manual camera in the partner list; back still leaves the list
		manualCamera(ui, true);
		GameDriver.press(GameDriver.SOFT_LEFT);
		GameDriver.waitForState(5, 3000);
		manualCamera(ui, false);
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

	/** The partner picker's three icons, by the runs of their colour in the row that has most of it. */
	static void assertIconsEvenlySpaced(SimUI ui) throws Exception
	{
		Field f = KCanvas.class.getDeclaredField("m_offscreen_image");
		f.setAccessible(true);
		Image screen = (Image)f.get(GameDriver.canvas());
		int[] icon = new int[1];
		((Image)ui.CharacterIcons.ro_ref).getRGB(icon, 0, 1, 15, 15, 1, 1);
		int w = screen.getWidth(), most = 0;
		int[] row = new int[w];
		List<Integer> edges = null; // where each run starts and ends
		for (int y = 0; y < screen.getHeight(); y++)
		{
			screen.getRGB(row, 0, w, 0, y, w, 1);
			List<Integer> e = new ArrayList<>();
			int n = 0;
			for (int x = 0; x < w; x++)
			{
				n += row[x] == icon[0] ? 1 : 0;
				if ((row[x] == icon[0]) != (x > 0 && row[x - 1] == icon[0]))
					e.add(x);
			}
			if (n > most)
			{
				most = n;
				edges = e;
			}
		}
		assertEquals("three icons " + edges, 6, edges.size());
		assertEquals("the gaps " + edges, edges.get(2) - edges.get(1), edges.get(4) - edges.get(3));
	}

	static void manualCamera(SimUI ui, boolean on)
	{
		for (int key : new int[] { GameDriver.LEFT, GameDriver.RIGHT, GameDriver.RIGHT, GameDriver.LEFT, GameDriver.LEFT, GameDriver.RIGHT })
			GameDriver.press(key);
		GameDriver.waitFor("the manual camera " + on, 2000, () -> ui.areaManualMoving == on);
	}

}
