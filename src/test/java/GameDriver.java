import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

import core.Game;
import core.SimUI;
import kernel.KCanvas;
import kernel.KFileBuffer;

/**
 * Starts the MIDlet in MicroEmulator's headless host, in this test's own class loader, and drives
 * it through the canvas key handlers as a player would.
 */
public final class GameDriver
{
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	private static boolean started;

	public static synchronized void start()
	{
		if (started)
			return;
		started = true;
		Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320",
			"App", "--propertiesjad", "src/main/jad/campus.jad" });
	}

	/** Boots to the main menu (state 2) and answers the sound question. */
	public static void bootToMainMenu(boolean sound)
	{
		start();
		waitFor("the sound question on the main menu", 30000,
			() -> Game.m_state == 2 && SimUI.m_instance != null && SimUI.m_instance.showSoundConfirm);
		SimUI ui = SimUI.m_instance;
		if (!sound)
			pressUntil("No", RIGHT, 5, () -> ui.CurrentMenuItem == 1);
		pressUntil("the main menu", FIRE, 5, () -> !ui.showSoundConfirm);
	}

	/** Moves the main menu's cursor to the item and selects it. */
	public static void chooseMainMenuItem(int item)
	{
		SimUI ui = SimUI.m_instance;
		pressUntil("main menu item " + item, DOWN, 8, () -> ui.MenuCurrentChoice[ui.menuMainMenuIdx] == item);
		press(FIRE);
	}

	/** From the main menu without a save: New Game, the chapter screen, then the dorm. */
	public static void newGame()
	{
		bootToMainMenu(false);
		chooseMainMenuItem(0);
		waitFor("the chapter screen", 10000, () -> Game.m_state == 45);
		press(FIRE);
		waitForDorm();
	}

	/** Waits until phase 0 has run to its end: the students are active and the dorm is shown. */
	public static void waitForDorm()
	{
		waitFor("the dorm", 15000, () -> ((KFileBuffer)Game.commands.ro_ref).EOF() && Game.m_state == 5
			&& Game.currentLocation == 4 && SimUI.m_instance.areaLoaded && SimUI.m_instance.vpDestReached && settled());
		ticks(10);
	}

	/** No loading, screen transition or new-goal alert is running: keys reach the game. */
	public static boolean settled()
	{
		SimUI ui = SimUI.m_instance;
		return !Game.m_loading && ui.Fading == 0 && !ui.PDAShowNewGoal && !ui.PDAShowNewGoalFoobar;
	}

	/** Waits for the state, settled. */
	public static void waitForState(int state, long timeoutMs)
	{
		waitFor("state " + state, timeoutMs, () -> Game.m_state == state && settled());
	}

	/** Opens the cheat menu (LEFT RIGHT LEFT LEFT RIGHT) and selects an entry. */
	public static void cheat(int entry)
	{
		for (int key : new int[] { LEFT, RIGHT, LEFT, LEFT, RIGHT })
			press(key);
		waitFor("the cheat menu", 2000, () -> Game.m_state == -2);
		SimUI ui = SimUI.m_instance;
		pressUntil("cheat " + entry, DOWN, 12, () -> ui.MenuCurrentChoice[ui.menuCheat1Idx] == entry);
		press(FIRE);
	}

	private static KCanvas canvas;

	public static KCanvas canvas()
	{
		if (canvas == null)
			canvas = (KCanvas)Display.getDisplay(App.m_instance).getCurrent();
		return canvas;
	}

	/** Presses and releases a key, then lets the game loop run a few ticks. */
	public static void press(int keyCode)
	{
		canvas().keyPressed(keyCode);
		ticks(3);
		canvas().keyReleased(keyCode);
		ticks(2);
	}

	/** Holds a key for the given number of ticks. */
	public static void hold(int keyCode, int nTicks)
	{
		canvas().keyPressed(keyCode);
		ticks(nTicks);
		canvas().keyReleased(keyCode);
		ticks(2);
	}

	public static void ticks(int n)
	{
		sleep(n * 60L);
	}

	public static void sleep(long ms)
	{
		try { Thread.sleep(ms); } catch (InterruptedException e) { throw new RuntimeException(e); }
	}

	public static void waitFor(String what, long timeoutMs, BooleanSupplier cond)
	{
		long end = System.currentTimeMillis() + timeoutMs;
		while (!cond.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what + " (state " + Game.m_state + ")");
			sleep(20);
		}
	}

	/** Presses a key until the condition holds. */
	public static void pressUntil(String what, int keyCode, int maxPresses, BooleanSupplier cond)
	{
		for (int i = 0; i < maxPresses && !cond.getAsBoolean(); i++)
			press(keyCode);
		waitFor(what, 2000, cond);
	}

	/** In the dorm: opens the list of students present (47) on the student (RIGHT only, no cheat code). */
	public static void openStudentList(int student)
	{
		SimUI ui = SimUI.m_instance;
		pressUntil("the students item", RIGHT, 6, () -> ui.CurrentItem == 0);
		press(FIRE);
		waitForState(47, 3000);
		pickStudent(student);
	}

	/** In a list of students (47 or the date partner picker): RIGHT until the student is shown. */
	public static void pickStudent(int student)
	{
		SimUI ui = SimUI.m_instance;
		String name = Game.getWords(Game.Student_Names[student]);
		pressUntil(name, RIGHT, 9, () -> new String(ui.StudentNameStr).endsWith(name));
	}

	/** From the dorm, talks to the student: the student menu (8), or the dialog (42) on a first talk. */
	public static void talkTo(int student)
	{
		openStudentList(student);
		press(FIRE);
		waitFor("the student menu or a dialog", 5000, () -> (Game.m_state == 8 || dialogReady()) && settled());
	}

	/** A dialog is loaded and takes keys. */
	public static boolean dialogReady()
	{
		return Game.m_state == 42 && !Game.m_loading && Game.m_scene != null;
	}

	/** Presses FIRE through the dialog until it shows the student menu or ends. */
	public static void finishDialog()
	{
		pressUntil("the end of the dialog", FIRE, 20, () -> dialogReady() && SimUI.m_instance.menuStudentIdx != -1
			|| Game.m_state != 42 && Game.m_state != 16 && Game.m_state != 17 && Game.m_state != 18);
	}

	/** In the student menu (8, or the one at the end of a dialog): DOWN to the item, FIRE. */
	public static void chooseStudentMenuItem(int item)
	{
		SimUI ui = SimUI.m_instance;
		waitFor("the student menu", 3000, () -> ui.menuStudentIdx != -1);
		pressUntil("student menu item " + item, DOWN, 6, () -> ui.MenuCurrentChoice[ui.menuStudentIdx] == item);
		press(FIRE);
	}
}
