package core;

import animation.AnimInstance;

import dialog2.MMDiaElmt;
import dialog2.MMSceneState;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import kernel.KCanvas;
import kernel.KGraphics;
import kernel.KRes;

public final class SimUI {

	public static final int[] MENU_COLOR;

	public AnimInstance animCharac1;
	public AnimInstance animCharac2;
	public AnimInstance animCharac1Body;
	public AnimInstance animCharac2Body;

	public KRes StatsIcons;

	public short PDAIconYpos;
	public String NewGoalAlertStr;
	public String PDAEnabledStr;

	public byte PDAAlertWidth;
	public byte PDAAlertCurrentWidth;
	public byte PDAAlertHeight;
	public byte PDAAlertCurrentHeight;
	public byte PDAAlertXPos;
	public short PDAAlertYPos;

	public byte[] AlertBoltX;
	public byte[] AlertBoltW;
	public byte AlertBoltY;

	public short DialogBoxWidth;
	public short DialogBoxHeight;
	public short DialogTop;
	public short DialogLeft;
	public short DialogTextWidth;
	public short DialogTextHeight;
	public short DialogTextTop;
	public short DialogTextLeft;

	public byte NGStat;
	public byte[] NGValues;
	public boolean NGCheckmarkVisible;
	public KRes CrossIcon;
	public KRes CheckIcon;
	public byte CurrentSubItem;

	// ---- Message Box -----
	public int menuMessageIdx;

	// ---- LOVE_STATUS -----
	public KRes LoveStatusIcons;
	public byte ArrowOffset;
	public static boolean drawLSicons;
	public short dialogChoiceOffsetX;
	public int dialogTextScrollData;

	private void DrawPDAMessageAlert(Graphics g) {
		// The box grows upward from its bottom edge. With a height of 40 and a current height of
		// 10, the top sits 30 pixels below PDAAlertYPos.
		int ytop = PDAAlertYPos + (PDAAlertHeight - PDAAlertCurrentHeight);

		short y_offset = PDAIconYpos;

		// The box appears only after AlertBoltY has counted up to the length of AlertBoltX, that
		// is, once the bolt has finished growing.
		if (AlertBoltY == AlertBoltX.length) {
			//draw the inside of  box
			g.setColor(16764159);
			g.fillRect(PDAAlertXPos, ytop, PDAAlertCurrentWidth, PDAAlertCurrentHeight);

			//draw the border
			g.setColor(MENU_COLOR[4]);
			g.drawRect(PDAAlertXPos, ytop, PDAAlertCurrentWidth, PDAAlertCurrentHeight);

			String message = PDAEnabledStr != null ? PDAEnabledStr : NewGoalAlertStr;

			if (PDAAlertCurrentHeight >= PDAAlertHeight) {
				int textH = TextHeight(message.toCharArray(), 0, message.length(), true);
				// Drawn only once the box has reached full height, so text never spills out of a
				// half-grown box. The y centres the wrapped text vertically: with height 40 and
				// text height 20 it starts at PDAAlertYPos + 11.
				drawTextWrap(message.toCharArray(), PDAAlertWidth, PDAAlertXPos + 1, PDAAlertYPos + (PDAAlertHeight - textH >> 1) + 1, 0, 0, (byte) 2);
			}
		}

		//the bottom-to-top, left-to-right lightning animation
		for (int j = 1; j < AlertBoltY - 1; j++) {
			g.setColor(MENU_COLOR[4]);
			g.drawLine((int) AlertBoltX[j] + 9,
					(int) y_offset - (j + 1),
					(int) AlertBoltX[j] + 9 + (int) AlertBoltW[j],
					(int) y_offset - (j + 1));
			g.drawLine((int) AlertBoltX[j] + 9,
					(int) y_offset - (j - 1),
					(int) AlertBoltX[j] + 9 + (int) AlertBoltW[j],
					(int) y_offset - (j - 1));
		}
		// The fill is drawn after the edge lines so it covers their inner overlap. Only the two
		// end pixels of each row are re-marked below.
		for (int i = 0; i < AlertBoltY; ++i) {
			g.setColor(16764159);
			g.drawLine((int) AlertBoltX[i] + 9,
					(int) y_offset - i,
					(int) AlertBoltX[i] + 9 + (int) AlertBoltW[i],
					(int) y_offset - i);
		}
		g.setColor(MENU_COLOR[4]);
		// Redraws the two end pixels of every row in the border color so the bolt keeps a visible
		// outline over the fill.
		for (int k = 0; k < AlertBoltY; k++) {
			g.drawLine((int) AlertBoltX[k] + 9, (int) y_offset - k, (int) AlertBoltX[k] + 9, (int) y_offset - k);
			g.drawLine((int) AlertBoltX[k] + 9 + (int) AlertBoltW[k], (int) y_offset - k, (int) AlertBoltX[k] + 9 + (int) AlertBoltW[k], (int) y_offset - k);
		}
	}

	private static int DI_height;
	private static int DI_width;
	
	private void drawLoveIcon(Graphics g, int x, int y, byte index) {
		int height, width;
		if (drawLSicons) {
			height = 18;
			width = 18;
		} else {
			width = 31;
			height = 31;
		}

		// Index 3 has no cell of its own. It reuses row 1 mirrored, inside a 1-pixel frame that
		// matches DrawIcon.
		if (index == 3) {
			g.setColor(0);
			g.drawRect(x, y, (width + 2) - 1, (height + 2) - 1);
			KGraphics.drawRegion(LoveStatusIcons, 0, 1 * height, width, height, Sprite.TRANS_MIRROR, x + 1, y + 1);
			return;
		}

		SimUI.DrawIcon(g, LoveStatusIcons, x, y, index, (byte) 0);
	}

	public static final void DrawIcon(Graphics g, KRes icon, int x, int y, byte type, byte index) {
		DrawIcon(g, icon, x, y, type, index, 0);
	}

	/**
	 * The static DI_width/DI_height are rewritten on every call from drawLSicons, so callers flip
	 * drawLSicons just around the call. An index of 0 steps down the sheet by type rows, and any
	 * other index steps across by type columns. The frame is 2 pixels larger than the cell: 20x20
	 * around an 18x18 icon, or 33x33 around a 31x31 one.
	 */
	private static void DrawIcon(Graphics g, KRes icon, int x, int y, byte type, byte index, int mirror) {
		int y1;
		int x1;
		if (drawLSicons) {
			DI_height = 18;
			DI_width = 18;
		} else {
			DI_width = 31;
			DI_height = 31;
		}

		if (index == 0) {
			y1 = type * DI_height;
			x1 = 0;
		} else {
			x1 = type * DI_width;
			y1 = 0;
		}

		g.setColor(0);
		g.drawRect(x, y, (DI_width + 2) - 1, (DI_height + 2) - 1);

		KGraphics.drawRegion(icon, x1, y1, DI_width, DI_height, mirror, x + 1, y + 1);
	}
	
	/**
	 * A symmetric badge is built from one 11x21 half-cell, drawn plain on the right and mirrored
	 * (transform 2) on the left. Type selects the 21-pixel row.
	 */
	private static void DrawPromotionBadge$6bdf4027(KRes icon, int x, int y, byte type) { //levelup badge
		KGraphics.drawRegion(icon, 0, type * 21, 11, 21, Sprite.TRANS_NONE, (x + 11) - 1, y);
		KGraphics.drawRegion(icon, 0, type * 21, 11, 21, 2, x, y);
	}

	/**
	 * Same mirrored-half technique: a 9x18 half at row type*18, inside a 20x20 frame.
	 */
	public static final void DrawMoodIcon(Graphics g, KRes moodicons, int x, int y, byte type) {
		g.setColor(0);
		g.drawRect(x, y, 19, 19);
		KGraphics.drawRegion(moodicons, 0, type * 18, 9, 18, Sprite.TRANS_NONE, (x + 9) + 1, y + 1);
		KGraphics.drawRegion(moodicons, 0, type * 18, 9, 18, Sprite.TRANS_MIRROR, x + 1, y + 1);
	}

	/**
	 * Returns without change unless both character animations exist. Only types 1 (simple) and 2
	 * (choice) carry an expression. Action numbers are offset by one from the expression value, so
	 * expression 0 plays action 1.
	 */
	public final void UpdateEmotions(MMDiaElmt dia) {
		if (animCharac1 == null || animCharac2 == null) {
			return;
		}

		AnimInstance animCharac;
		byte dia_expr;
		switch (dia.m_type) {
			case 1:
				// Speaker id 8 maps to the first character and every other id to the second.
				animCharac = MMDiaElmt.dia_speaker == 8 ? animCharac1 : animCharac2;

				dia_expr = MMDiaElmt.dia_simple_m_expr;
				break;
			case 2:
				animCharac = MMDiaElmt.dia_speaker == 8 ? animCharac1 : animCharac2;

				dia_expr = dia.dia_choice_m_expr;
				break;
			default:
				return;
		}

		animCharac.changeAction((int) dia_expr + 1, false, true);
	}

	// ==========================================================================
	//                   calculate the position of the divot                    =
	// ==========================================================================
	private static int[] GetSpeechDivotModule(AnimInstance guy, int mainModule) {
		// An unlisted mainModule falls back to module 0.
		int m = 0;
		switch (mainModule) {
			case 0:
				m = 13;
				break;
			case 1:
				m = 13;
				break;
			case 2:
				m = 13;
				break;
			case 3:
				m = 13;
				break;
			case 4:
				m = 12;
				break;
			case 5:
				m = 14;
				break;
			case 6:
				m = 13;
				break;
			case 7:
				m = 13;
				break;
			case 8:
				m = 10;
				break;
			case 9:
				m = 9;
				break;
			case 10:
				m = 9;
				break;
		}
		int[] m_list = guy.m_anim.getModuleInFrame(0, m);

		return m_list;
	}

	// ==========================================================================
	// ==========================================================================
	private static void LoadDialogAnimHeadItem(AnimInstance anim_dialog, byte charac_id) {
		// Character 4 gets head action 10 only when the item is equipped, and nothing otherwise.
		// All other ids use 11 when equipped and 10 when not. Unknown ids leave -1, and no hotspot
		// is set.
		int action = -1;
		switch (charac_id) {
			case 0:
				if (Game.Student_IsItemEquipped(charac_id, (byte) 1)) {
					action = 11;
				} else {
					action = 10;
				}
				break;

			case 1:
				if (Game.Student_IsItemEquipped(charac_id, (byte) 1)) {
					action = 11;
				} else {
					action = 10;
				}
				break;

			case 2:
				if (Game.Student_IsItemEquipped(charac_id, (byte) 1)) {
					action = 11;
				} else {
					action = 10;
				}
				break;

			case 3:
				if (Game.Student_IsItemEquipped(charac_id, (byte) 1)) {
					action = 11;
				} else {
					action = 10;
				}
				break;

			case 4:
				if (Game.Student_IsItemEquipped(charac_id, (byte) 1)) {
					action = 10;
				}
				break;

			case 5:
				if (Game.Student_IsItemEquipped(charac_id, (byte) 1)) {
					action = 11;
				} else {
					action = 10;
				}
				break;

			case 6:
				if (Game.Student_IsItemEquipped(charac_id, (byte) 1)) {
					action = 11;
				} else {
					action = 10;
				}
				break;

			case 7:
				if (Game.Student_IsItemEquipped(charac_id, (byte) 1)) {
					action = 11;
				} else {
					action = 10;
				}
				break;
		}

		if (action != -1) {
			AnimInstance anim_item = new AnimInstance(Game.characToAnim[charac_id]);
			anim_item.changeAction(action, false, true);
			anim_dialog.setHotspot(0, anim_item);
		}
	}

	// ==========================================================================
	// ==========================================================================
	private static void LoadDialogAnimAccessItem(AnimInstance anim_dialog, byte charac_id) {
		// Only character 5 sets an action when unequipped (13). Character 4 uses 11 instead of 12.
		int action = -1;
		switch (charac_id) {
			case 0:
				if (Game.Student_IsItemEquipped(charac_id, (byte) 2)) {
					action = 12;
				}
				break;

			case 1:
				if (Game.Student_IsItemEquipped(charac_id, (byte) 2)) {
					action = 12;
				}
				break;

			case 2:
				if (Game.Student_IsItemEquipped(charac_id, (byte) 2)) {
					action = 12;
				}
				break;

			case 3:
				if (Game.Student_IsItemEquipped(charac_id, (byte) 2)) {
					action = 12;
				}
				break;

			case 4:
				if (Game.Student_IsItemEquipped(charac_id, (byte) 2)) {
					action = 11;
				}
				break;

			case 5:
				if (Game.Student_IsItemEquipped(charac_id, (byte) 2)) {
					action = 12;
				} else {
					action = 13;
				}
				break;

			case 6:
				if (Game.Student_IsItemEquipped(charac_id, (byte) 2)) {
					action = 12;
				}
				break;

			case 7:
				if (Game.Student_IsItemEquipped(charac_id, (byte) 2)) {
					action = 12;
				}
				break;
		}

		if (action != -1) {
			AnimInstance anim_item = new AnimInstance(Game.characToAnim[charac_id]);
			anim_item.changeAction(action, false, true);
			anim_dialog.setHotspot(1, anim_item);
		}
	}

	private final void DrawFancyDialog(int toRender) {
		// Bit 8 draws the message box under the characters. It can also be drawn again later when
		// bit 2 is clear.
		if ((toRender & 8) != 0) {
			DrawMessageBox(menuMessageIdx);
		}

		final Graphics g = KGraphics.getGraphics();

		// The bottom 30 pixels are clipped away so the characters never draw over the strip below.
		// The clip is restored before the dialog layers.
		g.setClip(0, 0, KCanvas.m_width, KCanvas.m_height - 30);

		if (animCharac1Body != null) {
			animCharac1Body.draw(false);
		}
		if (animCharac2Body != null) {
			animCharac2Body.draw(false);
		}

		if (animCharac1 != null) {
			animCharac1.draw(false);
		}
		if (animCharac2 != null) {
			animCharac2.draw(false);
		}

		g.setClip(0, 0, KCanvas.m_width, KCanvas.m_height);
		if ((toRender & 2) != 0) {
			// The fancy box is skipped for box type 4 and whenever scene variable 16 is nonzero.
			// The divot (bit 1) depends on the box being drawn.
			if (MMSceneState.m_instance != null && (MMSceneState.m_instance.m_box != null && MMSceneState.m_instance.m_box.m_type != 4) && MMSceneState.mm_variable[16] == 0) {
				DrawFancyDialogBox();

				if ((toRender & 1) != 0) {
					DrawSpeechDivot();
				}
			}

		} else if ((toRender & 8) != 0) {
			DrawMessageBox(menuMessageIdx);

		} else if ((toRender & 4) != 0) {
			// Three nested rounded rectangles, each inset by 2 pixels per side, make a 2-pixel
			// black and a 2-pixel colored border around the fill.
			int dy = DialogTop;

			int dx = DialogLeft;
			int dw = DialogBoxWidth;
			int dh = 60;

			g.setColor(0);
			g.fillRoundRect(dx, dy, dw, dh + 10, 10, 10);

			dx += 2;
			dy += 2;
			dw -= 2 * 2;
			g.setColor(MENU_COLOR[4]);
			g.fillRoundRect(dx, dy, dw, dh + 6, 10, 10);

			dx += 2;
			dy += 2;
			dw -= 2 * 2;
			g.setColor(13530786);
			g.fillRoundRect(dx, dy, dw, dh + 2, 10, 10);

			//=====
			dx++;
			dy++;
			dw -= 2;
			drawTextWrap(MMDiaElmt.dia_simple_m_text, dw, dx, dy + 1 + (33 - Game.fontBlackSmall.m_height >> 1), 0, 0, (byte) 0);

			int icon_x = dx + (TextWidth(MMDiaElmt.dia_simple_m_text, 0, MMDiaElmt.dia_simple_m_text.length) + 4);
			int icon_y = dy + 1;
			// Forces the 18-pixel icon size for this one draw, then restores the default.
			drawLSicons = true;
			DrawIcon(g, StatsIcons, icon_x, icon_y, NGStat, (byte) 0);
			drawLSicons = false;

			icon_x += 22;
			drawText(Game.STR_INTEROGATION, 0, 1, icon_x, icon_y + (33 - Game.fontBlackSmall.m_height >> 1), true);

			int check_w = 10;
			int check_h = check_w;

			int h = (Game.fontBlackSmall.m_height + 2);
			// Centres the value row in the space left between the text line (dy+35) and the bottom
			// of the inner box.
			int y = dy + 35 + ((DialogTop + 2 + 2 + 1 + 60 - ((dy + 35) + h)) >> 1) - 1;

			g.setColor(16777215);

			for (int i = 0; i < NGValues.length; ++i) {
				String s = String.valueOf(NGValues[i]);

				// Slots sit at quarter intervals of the box width, each 33 pixels wide and shifted
				// 16 left so it is centred on the quarter mark.
				int x = DialogLeft + (i + 1) * (DialogBoxWidth >> 2) - 16;
				int w = 33;

				char[] text = s.toCharArray();
				int total_w = TextWidth(text, 0, text.length);

				g.fillRect(x, y, w, h);
				drawText(text, 0, text.length, x + (w - total_w >> 1), y + 1 + (h - TextHeight(text, 0, text.length, true) >> 1), true);

				KRes check_res = null;
				boolean draw = false;

				// Game states 17 and 18 show the check or the cross on the selected slot.
				// NGCheckmarkVisible toggles it, which makes it blink.
				if (CurrentSubItem == i && Game.m_state == 17) {
					check_res = CheckIcon;
					draw = NGCheckmarkVisible;

				} else if (CurrentSubItem == i && Game.m_state == 18) {
					check_res = CrossIcon;
					draw = NGCheckmarkVisible;
				}

				if (draw) {
					KGraphics.drawRegion(check_res, 0, 0, check_w, check_h, Sprite.TRANS_NONE, x + 11, y + ((h + 1) - check_h >> 1));
				}
			}

			//draw the text cursor
			int x = DialogLeft + (CurrentSubItem + 1) * (DialogBoxWidth >> 2) - 16;
			int w = 33;
			int h2 = Game.fontBlackSmall.m_height + 2;
			int y2 = y;
			g.setColor(16711680);
			g.drawRect(x, y2, w, h2);

			drawTriangle(g,
					x - 2,
					y + (Game.fontBlackSmall.m_height >> 1) + 1,
					8,
					8,
					16711680,
					0,
					(byte) 1);

			drawTriangle(g,
					x + w + 2,
					y + (Game.fontBlackSmall.m_height >> 1) + 1,
					8,
					8,
					16711680,
					0,
					(byte) 0);
		}

		drawTrustMood();
	}

	private void DrawFancyDialogBox() {
		final Graphics g = KGraphics.getGraphics();

		int dialog_type = MMSceneState.m_instance.m_box.m_type;
		int active_choice = 0;
		// The shift binds after the addition, so this is (DialogTop + DialogBoxHeight) / 2 and not
		// the box's midpoint.
		int mid = DialogTop + DialogBoxHeight >> 1;

		switch (dialog_type) {
			case 1:
				{
					int csize = 10;
					g.setColor(0);
					g.fillRoundRect(DialogLeft - 2, DialogTop - 2, DialogBoxWidth + (2 * 2), DialogBoxHeight + (2 * 2), csize, csize);

					g.setColor(16777215);
					g.fillRoundRect(DialogLeft, DialogTop, DialogBoxWidth, DialogBoxHeight, csize, csize);
				}
				//now print the text
				{
					g.setClip(DialogTextLeft, DialogTextTop,
							DialogTextWidth, DialogTextHeight);

					if (MMDiaElmt.dia_simple_m_text != null
							&& MMSceneState.mm_variable[16] == 0) {
						DrawScrollableText(MMDiaElmt.dia_simple_m_text, DialogTextLeft, DialogTextTop,
								DialogTextWidth, DialogTextHeight, dialogTextScrollData, (byte) 0);
					}
				}
				break;

			case 2:
				// The centre card slides by dialogChoiceOffsetX. Neighbour cards sit one card
				// width plus 4 pixels to either side and appear only when a previous or next
				// choice exists.
				int i_box_left = DialogLeft - 2 + 8 + dialogChoiceOffsetX;
				int i_box_w_reg2 = DialogBoxWidth + 4 - 16;
				{
					g.setColor(0); //black border
					int csize = 10;
					g.fillRoundRect(i_box_left, DialogTop - 2, i_box_w_reg2, DialogBoxHeight + (2 * 2), csize, csize);

					g.setColor(16764159); //interior
					g.fillRoundRect(i_box_left + 2, DialogTop, DialogBoxWidth - 16, DialogBoxHeight, csize, csize);

					if (Game.dialogCurrentChoice > 0) { //show choice to the left, with a red arrow
						g.setColor(0); //black border
						int side_left = i_box_left - i_box_w_reg2 - 4;
						g.fillRoundRect(side_left, DialogTop - 2, DialogBoxWidth + 4 - 16, DialogBoxHeight + (2 * 2), csize, csize);

						g.setColor(16764159); //interior
						g.fillRoundRect(side_left + 2, DialogTop, DialogBoxWidth - 16, DialogBoxHeight, csize, csize);

						// Arrows are hidden while a slide is in progress and show only when the
						// view is at rest.
						if (dialogChoiceOffsetX == 0) {
							drawTriangle(g,
									side_left + 2 + (DialogBoxWidth - 16 - 3) + 1 - ArrowOffset, mid, 3, 6,
									16711680,
									0,
									(byte) 1);
						}
					}

					//show choice to the right too, if available
					if (Game.dialogCurrentChoice < Game.dialogChoices.length - 1) {
						g.setColor(0); //black border
						int side_left = i_box_left + i_box_w_reg2 + 4;
						g.fillRoundRect(side_left, DialogTop - 2, DialogBoxWidth + 4 - 16, DialogBoxHeight + (2 * 2), csize, csize);

						g.setColor(16764159); //interior
						g.fillRoundRect(side_left + 2, DialogTop, DialogBoxWidth - 16, DialogBoxHeight, csize, csize);

						if (dialogChoiceOffsetX == 0) {
							drawTriangle(g,
									side_left + 2 + 1 + ArrowOffset, mid, 3, 6,
									16711680,
									0,
									(byte) 0);
						}
					}
				}

				MMDiaElmt choice = null;

				// While sliding, the choice being left is drawn in the neighbour slot on the
				// opposite side of the motion.
				if (dialogChoiceOffsetX != 0) {
					choice = Game.GetDialogPreviousChoice();

					if (dialogChoiceOffsetX > 0) { //the view is to the left
						i_box_left = i_box_left - i_box_w_reg2 - 4;
						g.setClip(i_box_left + 2, DialogTextTop, DialogTextWidth - 16 / 2, DialogTextHeight);
						drawTextWrap(choice.dia_choice_m_text, DialogTextWidth - 16, i_box_left + 2 + 8, DialogTextTop, 0, 0, (byte) 0);

					} else { //the view is to the right
						i_box_left = i_box_left + i_box_w_reg2 + 4;
						g.setClip(i_box_left + 2, DialogTextTop, DialogTextWidth - 16 / 2, DialogTextHeight);
						drawTextWrap(choice.dia_choice_m_text, DialogTextWidth - 16, i_box_left + 2 + 8, DialogTextTop, 0, 0, (byte) 0);
					}
				}

				choice = Game.GetDialogChoice();
				g.setClip(DialogTextLeft + dialogChoiceOffsetX + 8, DialogTextTop,
						DialogTextWidth - 16, DialogTextHeight);

				DrawScrollableText(choice.dia_choice_m_text, DialogTextLeft + dialogChoiceOffsetX + 8, DialogTextTop,
						DialogTextWidth - 16, DialogTextHeight, dialogTextScrollData, (byte) 0);

				break;
		}

		g.setClip(0, 0, KCanvas.m_width, KCanvas.m_height);

		//scroll arrows
		DrawDialogScrollArrows();
	}

	private void DrawDialogScrollArrows() {
		int arrow_mid = (int) DialogTextWidth;

		// The low 16 bits of dialogTextScrollData hold flags: 2 means the text can scroll up and 4
		// means it can scroll down.
		int flags = (int) (dialogTextScrollData & 0xFFFF);

		if ((flags & 2) != 0) {
			//is room to scroll up?
			drawTriangle2(DialogLeft + arrow_mid >> 1, DialogTop - 2, (byte) 1);
		}

		if ((flags & 4) != 0) {
			drawTriangle2(DialogLeft + arrow_mid >> 1, DialogTop + DialogBoxHeight - 4, (byte) 0);
		}
	}
}
