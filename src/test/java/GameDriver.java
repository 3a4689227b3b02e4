import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

import core.Game;
import core.SimUI;
import kernel.KCanvas;
import kernel.KFileBuffer;
import kernel.KRes;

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
		waitForState(45, 10000);
		pressUntil("the chapter screen's end", FIRE, 5, () -> Game.m_state != 45);
		waitForDorm();
	}

	/** From a chapter's screen (45): the new day, its messages (crushes...) one FIRE each, the dorm. */
	public static void chapterFirstDay()
	{
		pressUntil("the new day", FIRE, 5, () -> Game.m_state != 45);
		for (int i = 0; i < 100 && Game.m_state != 5; i++)
			if (Game.showMessage)
				press(FIRE);
			else
				ticks(2);
		waitForDorm();
	}

	/** Waits until phase 0 has run to its end: the students are active and the dorm is shown. */
	public static void waitForDorm()
	{
		// goToPhase releases the commands before it registers the next phase's: read them once
		waitFor("the dorm", 15000, () -> commandsDone(Game.commands) && Game.m_state == 5
			&& Game.currentLocation == 4 && SimUI.m_instance.areaLoaded && SimUI.m_instance.vpDestReached && settled());
		ticks(10);
	}

	private static boolean commandsDone(KRes commands)
	{
		KFileBuffer stream = commands != null ? (KFileBuffer)commands.ro_ref : null;
		return stream != null && stream.EOF();
	}

	/** No loading, screen transition or new-goal alert is running: keys reach the game. */
	public static boolean settled()
	{
		SimUI ui = SimUI.m_instance;
		return !Game.m_loading && ui.Fading == 0 && !ui.PDAShowNewGoal && !ui.PDAShowNewGoalOpening;
	}

	/** Waits for the state, settled. */
	public static void waitForState(int state, long timeoutMs)
	{
		waitFor("state " + state, timeoutMs, () -> Game.m_state == state && settled());
	}

	/**
	 * Opens the cheat menu (LEFT RIGHT LEFT LEFT RIGHT), again if it did not open, and selects an
	 * entry: a key pressed while a tick runs can be missed, and after a miss the code's progress
	 * can take one more try to start over.
	 */
	public static void cheat(int entry)
	{
		for (int i = 0; ; i++)
			try
			{
				for (int key : new int[] { LEFT, RIGHT, LEFT, LEFT, RIGHT })
					press(key);
				waitFor("the cheat menu", 2000, () -> Game.m_state == -2);
				break;
			}
			catch (AssertionError e)
			{
				if (i == 2 || Game.m_state == -2)
					throw e;
			}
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

	/** Holds the key until the value steps once (a selector's UP or DOWN), then releases it. */
	public static void step(int keyCode, IntSupplier value)
	{
		int before = value.getAsInt();
		canvas().keyPressed(keyCode);
		waitFor("a step", 2000, () -> value.getAsInt() != before);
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
		waitFor("the view on the item", 3000, () -> ui.vpDestReached);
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
		waitFor("the view on " + name, 3000, () -> ui.vpDestReached); // FIRE is eaten while it moves
	}

	/**
	 * From the dorm or its list of students (47), talks to the student: the student menu (8), or
	 * the dialog (42) on a first talk.
	 */
	public static void talkTo(int student)
	{
		answerMessages();
		if (Game.m_state == 47)
			pickStudent(student);
		else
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

	/**
	 * Leaves the talk: the last entry of the menu at the end of a dialog, or back (-6) from the
	 * student menu (8); waits for the dorm's list (47) or the area, its messages answered.
	 */
	public static void leaveTalk()
	{
		SimUI ui = SimUI.m_instance;
		if (Game.m_state == 8)
			press(SOFT_LEFT);
		else if (Game.m_state == 42)
		{
			waitFor("the student menu", 3000, () -> ui.menuStudentIdx != -1);
			chooseStudentMenuItem(ui.MenuChoices[ui.menuStudentIdx].length - 1);
		}
		waitFor("the list or the area", 8000, () -> (Game.m_state == 47 || Game.m_state == 5 && ui.areaLoaded) && settled());
		answerMessages();
	}

	/** Answers the messages that show (a goal done shows one after a talk), if any. */
	public static void answerMessages()
	{
		for (int i = 0; i < 5; i++)
		{
			ticks(3);
			waitFor("no alert", 8000, GameDriver::settled);
			if (!Game.showMessage)
				return;
			press(FIRE);
		}
	}

	/**
	 * Opens the student's menu: the one at the end of the dialog, or, when the dialog ended (a
	 * goal done ends it), the student menu (8) by talking to the student again.
	 */
	public static void studentMenu(int student)
	{
		if (!(dialogReady() && SimUI.m_instance.menuStudentIdx != -1))
		{
			waitFor("the list or the area", 8000, () -> (Game.m_state == 47 || Game.m_state == 5) && settled());
			talkTo(student);
		}
	}

	/** In the student menu (8, or the one at the end of a dialog): DOWN to the item, FIRE. */
	public static void chooseStudentMenuItem(int item)
	{
		SimUI ui = SimUI.m_instance;
		waitFor("the student menu", 3000, () -> ui.menuStudentIdx != -1);
		pressUntil("student menu item " + item, DOWN, 6, () -> ui.MenuCurrentChoice[ui.menuStudentIdx] == item);
		press(FIRE);
	}

	/** From an area: LEAVE, the campus map (46), the building of the area, FIRE; waits for the area. */
	public static void goTo(int area)
	{
		SimUI ui = SimUI.m_instance;
		int leave = ui.ActionBarItemXPos.length - 2;
		pressUntil("LEAVE", LEFT, 6, () -> ui.CurrentItem == leave);
		waitFor("the view on LEAVE", 3000, () -> ui.vpDestReached);
		press(FIRE);
		waitForState(46, 5000);
		int building = 0;
		while (SimUI.MAP_AREA_INDEXES[building] != area)
			building++;
		int b = building;
		pressUntil("building " + building, DOWN, 5, () -> ui.itemSelectedIndex == b);
		press(FIRE);
		waitFor("area " + area, 8000, () -> Game.m_state == 5 && Game.currentLocation == area && ui.areaLoaded
			&& ui.vpDestReached && settled());
	}

	/**
	 * Waits for the state and for the end of the tick that entered it: Game.m_state is set before
	 * the state's set-up runs (SetState), which waitForState alone can catch half done.
	 */
	public static void waitForStateSetUp(int state, long timeoutMs)
	{
		waitFor("state " + state, timeoutMs, () -> Game.m_state == state);
		int tick = SimUI.boxSelectionIdx; // counts the ticks (Game.Move)
		waitFor("the next tick", 2000, () -> SimUI.boxSelectionIdx != tick);
		waitForState(state, timeoutMs);
	}

	/** Turns time skipping on (cheat 5) and holds '9', an hour a tick, until the bell at 03:00 (28). */
	public static void skipToTheBell()
	{
		if (!Game.cheatEnableTimeSkipping)
		{
			cheat(5);
			pressUntil("play", SOFT_LEFT, 3, () -> Game.m_state != -2);
		}
		for (int i = 0; i < 10 && Game.m_state != 28; i++)
			if (Game.showMessage)
				press(FIRE); // a goal done, or a mood change: the clock waits for it
			else
				hold('9', 8);
		waitForStateSetUp(28, 3000);
	}

	/** In a dialog: FIRE until the next choice shows, RIGHT to choice c, FIRE. */
	public static void chooseInDialog(int c)
	{
		pressUntil("the choice", FIRE, 4, () -> Game.m_scene.m_box.m_type == 2);
		pressUntil("choice " + c, RIGHT, c, () -> Game.dialogCurrentChoice == c);
		press(FIRE);
	}

	/** In the dorm: talks to the student the first time (the intro chat), then hangs out. */
	public static void hangOut(int student)
	{
		talkTo(student);
		finishDialog();
		studentMenu(student);
		chooseStudentMenuItem(1);
		finishDialog();
		waitFor("the follower", 5000, () -> Game.Follower == student && Game.m_state == 5 && settled());
		answerMessages(); // the goal done
	}

	/** The student's trust, a whole number. */
	public static int trust(int student)
	{
		return Game.Student_Stats[student][5] >> 16;
	}

	/** In an area: the left soft key opens the PDA (26) on its home tab. */
	public static void openPda()
	{
		press(SOFT_LEFT);
		waitForState(26, 5000);
	}

	/** In the PDA: back (-6) until the area shows again, loaded and taking keys. */
	public static void quitPda()
	{
		SimUI ui = SimUI.m_instance;
		pressUntil("the area", SOFT_LEFT, 5, () -> Game.m_state == 5);
		waitFor("the area", 8000, () -> Game.m_state == 5 && ui.areaLoaded && ui.vpDestReached && settled());
	}

	/**
	 * In the PDA: RIGHT to the store tab, FIRE: the store (11), then DOWN to the entry (0 crush
	 * services, 1 items, 2 skip the day), FIRE.
	 */
	public static void storeEntry(int entry)
	{
		SimUI ui = SimUI.m_instance;
		pressUntil("the store tab", RIGHT, 4, () -> ui.PDAState == 3);
		press(FIRE);
		waitFor("the store", 2000, () -> ui.PDAState == 11);
		pressUntil("store entry " + entry, DOWN, 3, () -> ui.storeSelectedIndex == entry);
		press(FIRE);
	}

	/** Waits for the message box with this text, then FIRE closes it. */
	public static void answerMessage(String text)
	{
		SimUI ui = SimUI.m_instance;
		waitFor("the message " + text, 3000, () -> Game.showMessage && text.equals(new String(ui.msgText)));
		press(FIRE);
		waitFor("the message closed", 2000, () -> !Game.showMessage);
	}

	/**
	 * At the station: the question (the clock stops), yes; waits for the activity to end in its
	 * result (19) or a message. Returns the time at the question.
	 */
	public static String activity(int station)
	{
		SimUI ui = SimUI.m_instance;
		pressUntil("station " + station, RIGHT, 4, () -> ui.CurrentItem == station);
		waitFor("the view on the station", 3000, () -> ui.vpDestReached);
		press(FIRE);
		waitFor("the question", 3000, () -> ui.ItemActivated);
		waitFor("yes, the default", 1000, () -> ui.CurrentMenuItem == 0);
		String time = new String(Game.Time);
		press(FIRE);
		waitForState(44, 3000);
		waitFor("the result", 15000, () -> (Game.m_state == 19 || Game.m_state == 30) && settled());
		ticks(1); // m_state is set before SetState(19) applies the activity
		return time;
	}

	/** From the result (19): FIRE, yes to the schedule (33), then FIRE on the slot in the editor (20). */
	public static void schedule(int slot)
	{
		SimUI ui = SimUI.m_instance;
		press(FIRE);
		waitForState(33, 3000);
		press(FIRE);
		waitForState(20, 3000);
		pressUntil("the row", DOWN, 1, () -> ui.CurrentSubItem / 3 == slot / 3);
		pressUntil("slot " + slot, RIGHT, 2, () -> ui.CurrentSubItem == slot);
		press(FIRE);
	}
}
