package core;
import dialog2.MMSceneState;

import javax.microedition.lcdui.Graphics;

import kernel.KCanvas;
import kernel.KGraphics;
import kernel.KRes;
import kernel.KResource;
import kernel.KSound;

/**
 * Action bar, dialog mood/trust meter and dorm stats panel drawing; all geometry is in screen
 * pixels taken from KCanvas dimensions.
 */
public final class SimUI {
	// Action menu
	private static byte actionBar_shift = 7;
	/**
	 * 39 plus twice the shift, so 39 + 14 = 53 pixels; the icons are drawn shift pixels down from
	 * the top, leaving the same margin below.
	 */
	public static final byte ACTION_BAR_HEIGHT = (byte) (39 + (actionBar_shift << 1));
	public short[] ActionBarItemXPos;
	public boolean[] ActionBarItemEnabled;
	public byte[] ActionBarItemWidth;
	public boolean AnimateSelection;
	public boolean ShowStudent = false;
	public byte[] ActivityStudentId = new byte[3];
	public KRes CharacterIcons;
	public KRes Activities;
	public KRes MenuItems;
	private byte[] studentsInDorm;
	public KRes StatsIcons;
	// Trust/Mood meter
	public KRes MoodIcons;
	public static final int[] STATS_COLOR;
	public short DialogBoxHeight;
	public short DialogTop;
	public static final int[] MENU_COLOR;
	public short RedrawStates;
	public short fullDrawMask;
	public byte ArrowOffset;
	public boolean playSound;
	public static boolean drawLSicons;
	public byte studentSelectedIndex;
	private static int DI_width;
	private KRes imgPlusMinus;
	private KRes imgTrust;
	private int moodTrustBonusFrame;
	private byte moodTrustBonusType;
	private short dialogMoodTrustMaxY;
	public int trustMoodDisplayMode;
	private byte moodTrustStudentIdx;
	private short dialogMoodTrustX;
	private short dialogMoodTrustY;
	private short dialogMoodTrustW;
	private int prevMood;
	private int prevTrust;
	private char[] txtTrust;
	private char[] txtMood;

	/** Draws action bar */
	private void DrawActionBar() {
		Graphics g = KGraphics.getGraphics();
		g.setColor(MENU_COLOR[Game.currentLocation]);
		g.fillRect(0, 0, KCanvas.m_width, ACTION_BAR_HEIGHT);

		// In location 4 the first slot shows the follower only while ShowStudent is set; otherwise
		// it shows character icon 8.
		if ((Game.currentLocation == 4) && (Game.Follower != -1) && (ShowStudent))
			DrawIcon(g, CharacterIcons, ActionBarItemXPos[0],
					3 + actionBar_shift, (byte) Game.Follower, (byte) 0);
		else
			DrawIcon(g, CharacterIcons, ActionBarItemXPos[0],
					3 + actionBar_shift, (byte) 8, (byte) 0);

		// Outside location 4 the follower gets an extra icon 33 pixels right of the first slot.
		if ((Game.currentLocation != 4) && (Game.Follower != -1))
			DrawIcon(g, CharacterIcons, ActionBarItemXPos[0] + 33,
					3 + actionBar_shift, (byte) Game.Follower, (byte) 0);

		if (Game.currentLocation == 4) {
			// Slot 0 and the last slot are drawn separately, so only the middle slots are looped;
			// slot i uses entry i - 1 of MenuItems or ActivityStudentId.
			for (int i = 1; i < ActionBarItemWidth.length - 1; i++)
				if (ActionBarItemEnabled[i]) {
					DrawIcon(g, MenuItems, ActionBarItemXPos[i],
							3 + actionBar_shift, (byte) (i - 1), (byte) 1);
				}
		} else {
			for (int i = 1; i < ActionBarItemWidth.length - 1; i++)
				if (ActionBarItemEnabled[i]) {
					if ((ActivityStudentId[(i - 1)] != -1) && (ShowStudent))
						DrawIcon(g, CharacterIcons, ActionBarItemXPos[i],
								3 + actionBar_shift,
								ActivityStudentId[(i - 1)], (byte) 0);
					else {
						// Each location owns three consecutive activity frames, so location 2,
						// slot 1 uses frame 2 * 3 + 0 = 6.
						DrawIcon(g, Activities, ActionBarItemXPos[i],
								3 + actionBar_shift,
								(byte) (Game.currentLocation * 3 + (i - 1)),
								(byte) 1);
					}
				}
		}

		// The last slot is a fixed 19x31 region of MenuItems at x 124, framed by the 20x32
		// rectangle drawn after it.
		KGraphics.drawRegion(MenuItems, 124, 0, 19, 31, 0,
				ActionBarItemXPos[(ActionBarItemWidth.length - 1)] + 1,
				3 + actionBar_shift + 1);

		g.setColor(0);
		g.drawRect(
				ActionBarItemXPos[(ActionBarItemWidth.length - 1)],
				3 + actionBar_shift, 20, 32);
	}

	/**
	 * Shows trust/mood meter
	 */
	public final void showTrustMood(int mode, byte studentIndex) {
		moodTrustStudentIdx = studentIndex;
		trustMoodDisplayMode = mode;
		if (imgPlusMinus == null)
			imgPlusMinus = KResource.load((short) 3072, 1);
		int off = 20;
		int padW = 4;
		// Box width is sized for three digits regardless of the actual values.
		int w = TextWidth("000".toCharArray(), 0, 3);
		dialogMoodTrustW = 0;
		// Bit 0x1 of mode enables the mood box and bit 0x2 the trust box; each adds off + w + 2 *
		// padW to the meter width.
		if ((trustMoodDisplayMode & 0x1) == 1) {
			if (MoodIcons == null)
				MoodIcons = KResource.load((short) 16390, 1);
			dialogMoodTrustW += (short) (off + w + padW * 2);
		}
		if ((trustMoodDisplayMode & 0x2) == 2) {
			if (imgTrust == null)
				imgTrust = KResource.load((short) 3074, 1);
			dialogMoodTrustW += (short) (off + w + padW * 2);
		}
		// The meter is right-aligned and starts 30 pixels above the bottom, then slides up to 50
		// pixels above it.
		dialogMoodTrustX = (short) (KCanvas.m_width - dialogMoodTrustW);
		dialogMoodTrustY = (short) (KCanvas.m_height - 30);
		dialogMoodTrustMaxY = (short) (KCanvas.m_height - 30 - 20);
		if ((trustMoodDisplayMode & 0x1) == 1) {
			// Stats are 16.16 fixed point; only the integer part is shown, so 0x00050000 displays
			// as 5.
			prevMood = Game.Student_Stats[moodTrustStudentIdx][4];
			txtMood = new String((new StringBuffer()).append("").append(
					prevMood >> 16).toString()).toCharArray();
		}
		if ((trustMoodDisplayMode & 0x2) == 2) {
			prevTrust = Game.Student_Stats[moodTrustStudentIdx][5];
			txtTrust = new String((new StringBuffer()).append("").append(
					prevTrust >> 16).toString()).toCharArray();
		}
		// Packed bonus state: high nibble is the mood sign, low nibble the trust sign; 0 is plus,
		// 1 is minus, 3 is none. 51 is 0x33, so both start hidden.
		moodTrustBonusType = (byte) 51;
		moodTrustBonusFrame = 0;
	}

	/**
	 * Hides trust/mood meter
	 */
	public final void hideTrustMood() {
		trustMoodDisplayMode = 0;
		if (MoodIcons != null)
			MoodIcons = KResource.releaseRes(MoodIcons.ro_hHandle);
		if (imgPlusMinus != null)
			imgPlusMinus = KResource.releaseRes(imgPlusMinus.ro_hHandle);
		if (imgTrust != null)
			imgTrust = KResource.releaseRes(imgTrust.ro_hHandle);
		txtTrust = txtMood = null;
	}

	private int moveTrustMood() {
		// While this scene variable is positive the meter is frozen and reports no change.
		if (MMSceneState.mm_variable[16] > 0)
			return 0;

		int TrustBar = Game.Student_Stats[moodTrustStudentIdx][5];
		int MoodBar = Game.Student_Stats[moodTrustStudentIdx][4];
		// The sign types and their rise offsets are unpacked here and repacked at the end, because
		// moodTrustBonusFrame holds mood in the upper 16 bits and trust in the lower 16.
		byte moodTrustBonusMood = (byte) ((moodTrustBonusType & 0xf0) >> 4);
		byte moodTrustBonusTrust = (byte) (moodTrustBonusType & 0xf);
		short moodTrustBonusMoodY = (short) (moodTrustBonusFrame >> 16);
		short moodTrustBonusTrustY = (short) (moodTrustBonusFrame & 0xffff);
		int result = 0;
		// the sign positions are measured from the meter position before this step
		short previousY = dialogMoodTrustY;
		// Sign rise speed grows with the distance between the meter and the dialog bottom, one
		// pixel per 32 of gap.
		int speed = (dialogMoodTrustY - DialogTop + DialogBoxHeight) >> 5;

		if ((KSound.s_enabled) && (playSound)) {
			Game.SoundPlay(6, false);
			playSound = false;
		}

		// Slide up 4 pixels per call, clamped so the meter stops exactly at the max Y.
		if (dialogMoodTrustY > dialogMoodTrustMaxY) {
			dialogMoodTrustY = (short) (dialogMoodTrustY - 4);
			if (dialogMoodTrustY < dialogMoodTrustMaxY)
				dialogMoodTrustY = dialogMoodTrustMaxY;
			result = 1;
		} else {
			dialogMoodTrustY = dialogMoodTrustMaxY;
			if ((trustMoodDisplayMode & 0x1) == 1) {
				// A changed stat restarts its sign at offset 0, plus for a rise and minus for a
				// drop, and returns 3.
				if (prevMood != MoodBar) {
					moodTrustBonusMood = (byte) (MoodBar > prevMood ? 0 : 1);
					txtMood = new String((new StringBuffer()).append("")
							.append(MoodBar >> 16).toString()).toCharArray();
					prevMood = MoodBar;
					moodTrustBonusMoodY = 0;
					result = 3;
				} else if ((short) (previousY - moodTrustBonusMoodY - 33 - 11) > DialogTop
						+ DialogBoxHeight) {
					moodTrustBonusMoodY += ((short) speed);
					result = 1;
				} else {
					moodTrustBonusMood = 3;
					result = 2;
				}
			}
			if ((trustMoodDisplayMode & 0x2) == 2) {
				if (prevTrust != TrustBar) {
					moodTrustBonusTrust = (byte) (TrustBar > prevTrust ? 0 : 1);
					txtTrust = new String((new StringBuffer()).append("")
							.append(TrustBar >> 16).toString()).toCharArray();
					prevTrust = TrustBar;
					moodTrustBonusTrustY = 0;
					result = 3;
				} else if (moodTrustBonusTrust < 3) {
					if ((short) (previousY - 33 - moodTrustBonusTrustY - 11) > DialogTop
							+ DialogBoxHeight) {
						moodTrustBonusTrustY += ((short) speed);
						result = 1;
					} else {
						moodTrustBonusTrust = 3;
						result = 2;
					}
				}
			}
			moodTrustBonusType = (byte) ((moodTrustBonusMood << 4) | moodTrustBonusTrust);
			moodTrustBonusFrame = (moodTrustBonusMoodY << 16)
					| moodTrustBonusTrustY;
		}
		return result;
	}

	private void drawTrustMood() {
		Graphics g = KGraphics.getGraphics();
		if (trustMoodDisplayMode <= 0)
			return;
		byte moodTrustBonusMood = (byte) ((moodTrustBonusType & 0xf0) >> 4);
		byte moodTrustBonusTrust = (byte) (moodTrustBonusType & 0xf);
		short moodTrustBonusMoodY = (short) (moodTrustBonusFrame >> 16);
		short moodTrustBonusTrustY = (short) (moodTrustBonusFrame & 0xffff);
		short x = dialogMoodTrustX;
		short y = dialogMoodTrustY;
		int off = 20;
		int w = TextWidth("000".toCharArray(), 0, 3) + 6;
		if ((trustMoodDisplayMode & 0x1) != 0) {
			// A sign is drawn only while its position stays below the dialog box.
			if ((moodTrustBonusMood < 3) && ((short) (y - moodTrustBonusMoodY - 33) > DialogTop + DialogBoxHeight))
				DrawTrustMoodSign(x, (short) (y - moodTrustBonusMoodY - 33),
						moodTrustBonusMood);
			DrawMoodIcon(g, MoodIcons, x, y, (byte) 2);
			x = (short) (x + off);
			g.setColor(16777215);
			g.fillRect(x, y, w, 20 - 1);
			g.setColor(0);
			g.drawRect(x - 1, y, w + 1, 20 - 1);
			int strWidth = TextWidth(txtMood, 0, txtMood.length);
			int strHeight = TextHeight(txtMood, 0, txtMood.length, true);
			drawText(txtMood, 0, txtMood.length, x + (w - strWidth >> 1), y
					+ (20 - strHeight >> 1), true);
			x = (short) (x + w);
		}
		if ((trustMoodDisplayMode & 0x2) != 0) {
			if (moodTrustBonusTrust < 3) {
				short signY = (short) (y - 33 - moodTrustBonusTrustY);
				if (y > DialogTop + DialogBoxHeight)
					DrawTrustMoodSign(x, signY, moodTrustBonusTrust);
			}
			
			// drawLSicons is raised only around these DrawIcon calls and lowered right after, so
			// other icon draws are not affected.
			drawLSicons = true;
			DrawIcon(g, imgTrust, x, y, (byte) 0, (byte) 0);
			drawLSicons = false;
			
			x = (short) (x + off);
			g.setColor(16777215);
			g.fillRect(x, y, w, 20 - 1);
			g.setColor(0);
			g.drawRect(x - 1, y, w + 1, 20 - 1);
			if (AnimateSelection)
				drawTriangle(g, dialogMoodTrustX - 6 - 5 + (1 + ArrowOffset),
						dialogMoodTrustY + 10, 6, 12, 16711680, 0, (byte) 0);
			int strWidth = TextWidth(txtTrust, 0, txtTrust.length);
			int strHeight = TextHeight(txtTrust, 0, txtTrust.length, true);
			drawText(txtTrust, 0, txtTrust.length, x + (w - strWidth >> 1), y
					+ (20 - strHeight >> 1), true);
		}
	}

	/**
	 * 0 draws the 11x11 plus and 1 the 11x5 minus from imgPlusMinus; any other value, including
	 * the hidden value 3, draws nothing.
	 */
	private void DrawTrustMoodSign(int x, int y, int moodTrustBonus) {
		KRes img = null;
		int sx = 0, sy = 0, sw = 0, sh = 0;
		switch (moodTrustBonus) {
		case 0:
			img = imgPlusMinus;
			sx = 0;
			sy = 0;
			sw = 11;
			sh = 11;
			break;
		case 1:
			img = imgPlusMinus;
			sx = 0;
			sy = 11;
			sw = 11;
			sh = 5;
			break;
		default:
			return;
		}
		KGraphics.drawRegion(img, sx, sy, sw, sh, 0, x, y);
	}

	public final boolean MoveDialogTrustMoodMeter() {
		if (trustMoodDisplayMode <= 0)
			return false;
		// 1 means still moving, so redraw everything; 2 means animation finished, so restore the
		// default indicators; 3 means a stat changed, so set the indicators and limit redraws to
		// mask 29.
		switch (moveTrustMood()) {
		default:
			break;
		case 1:
			RedrawStates = fullDrawMask;
			return true;
		case 2:
			setDialogDefaultIndicators();
			return true;
		case 3:
			Game.setIndicatorLeft((byte) 0);
			Game.setIndicatorCenter((byte) 0);
			Game.setIndicatorRight((byte) 3);
			RedrawStates = 29;
			fullDrawMask = 29;
			return true;
		}
		return false;
	}

	private void drawStats(Graphics g, int startX, int y) {
		int x;
		drawLSicons = true;
		int length = 4;
		// Four stat icons, then mood and trust, each DI_width + 1 apart, match the six bars below.
		for (byte icon = 0; icon < length; icon = (byte) (icon + 1)) {
			x = startX + icon * (DI_width + 1);
			DrawIcon(g, StatsIcons, x, y, icon, (byte) 0);
		}
		DrawMoodIcon(g, MoodIcons, startX + 4 * (DI_width + 1), y,
				Game.Student_MoodState[studentsInDorm[studentSelectedIndex]]);
		DrawIcon(g, imgTrust, startX + 5 * (DI_width + 1), y, (byte) 0,
				(byte) 0);
		drawLSicons = false;
		y += 20;
		g.setColor(0);
		g.fillRect(startX, y, 115, 32);
		for (int i = 0; i < 6; i++) {
			g.setColor(16777215);
			g.fillRect(startX + i * 19 + 1, y, 18, 31);
			// Bar height is value / 100 scaled to 31 pixels in 16.16 fixed point, so a bar fills
			// 31 pixels only when the stat is about 100 << 16.
			int v = Game.Student_Stats[studentsInDorm[studentSelectedIndex]][i] / 100;
			v = v * 31 >> 16;
			g.setColor(STATS_COLOR[i]);
			g.fillRect(startX + i * 19 + 1, y + (31 - v), 18, v);
			char[] str = String
					.valueOf(Game.Student_Stats[studentsInDorm[studentSelectedIndex]][i] >> 16)
					.toCharArray();
			drawText(str, 0, str.length, (startX + i * 19 + 1)
					+ (8 - (TextWidth(str, 0, str.length) >> 1)), y + 1, true);
		}
	}
}
