package core;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import kernel.KCanvas;
import kernel.KGraphics;
import kernel.KRes;

public final class SimUI {
	private static byte actionBar_shift = 7;
	public short[] ActionBarItemXPos;
	public byte[] ActionBarItemWidth;
	public String[] ActionBarItemStr;
	public byte[] ActionBarItemStrXOffset;
	public static short bubble_offset = 8;
	public short ItemDescriptorWidth;
	public byte ItemDescriptorYPos;
	public byte ItemDescriptorArrowYPos;
	public boolean AnimateSelection;
	public byte SelectAnimYOffset;
	private short areaY;
	public KRes CharacterIcons;
	private byte[] studentsInDorm;
	public byte PDAState;
	public KRes PDAIcons;
	public KRes OlymposIcons;
	public KRes BadgeIcons;
	public boolean PDAInSection;
	public byte CurrentPDASectionItem;
	public int PDAGoalScrollData;
	public int PDAScrollAdditionalYSpace;
	public String MoneyStr;
	public String ChapterStr;
	public String LPStr;
	public String LPTargetStr;
	public String DayStr;
	public String RankStr;
	public String RewardsStr;
	public byte MoneyStrWidth;
	public byte RankStrWidth;
	public byte LPTextHeight;
	public byte RewardStrWidth;
	public byte RewardValueStrWidth;
	public short LPIconXPos;
	public byte PDAContentXPos;
	public byte PDAContentYPos;
	public short PDAContentW;
	public short PDAContentH;
	public short LPProgressionWidth;
	public short LPProgressionMeterWidth;
	public KRes CalendarImg;
	public byte CurrentFlameColor;
	public byte currentLimit;
	public KRes CheckIcon;
	public KRes equipStatIcon;
	public static final int[] FLAME_COLORS;
	public short RedrawStates;
	public KRes Hearts;
	private int PDAIconH;
	public static boolean drawLSicons;
	public byte studentSelectedIndex;
	public byte pdaSelectedItem;
	public byte currentPDASelection;
	public int offsetTriangle;
	public boolean showStats;
	public boolean showEquip;
	public String storeMessage;
	public String[] strList;
	public short strListLargestWidth;
	private static int DI_width;
	private static int DI_height;
	public byte itemSelectedIndex;
	public static int[] iconsPositionsX;

	/**
	 * Repaints the whole PDA screen, but only when bit 0 of RedrawStates is set; that bit is
	 * cleared again at the end, so each request produces exactly one full repaint and later frames
	 * draw nothing until the bit is set again.
	 */
	private void DrawPDA() {
		Graphics g = KGraphics.getGraphics();
		if((this.RedrawStates & 1) == 1) {
			g.setColor(13395660);
			g.fillRect(0, 0, KCanvas.m_width, KCanvas.m_height);
			this.PDAIconH = 3 + actionBar_shift;
			int k = 0;

			// Icons sit side by side in the PDAIcons sheet in 35-pixel columns, so item y uses the
			// column starting at 35*y; ActionBarItemXPos must hold at least as many entries as
			// ActionBarItemWidth.
			for(int y = 0; y < this.ActionBarItemWidth.length; ++y) {
				KGraphics.drawRegion(this.PDAIcons, k, 0, 35, 35, 0, (int)this.ActionBarItemXPos[y], 3 + actionBar_shift);
				k += 35;
			}

			KGraphics.drawRegion(this.OlymposIcons, 0, 0, 36, 24, 0, KCanvas.m_width - 6 - 36, 3 + actionBar_shift);
			this.drawText(this.MoneyStr.toCharArray(), 0, this.MoneyStr.length(), KCanvas.m_width - 6 - this.MoneyStrWidth, 30 + actionBar_shift, true);
			this.DrawDescriptorBubble(g, 12512765, 31671, this.currentPDASelection);
			if(this.currentPDASelection == 0) {
				// Selection 0 shows a fixed word centred on the screen, while other selections use
				// their own label, placed from the bubble's left edge plus a per-item offset.
				this.drawText(Game.getWords(1218).toLowerCase().toCharArray(), 0, Game.getWords(1218).length(), KCanvas.m_width - Game.fontBlackSmall.textWidth(Game.getWords(1218).toCharArray(), 0, Game.getWords(1218).length()) >> 1, this.ItemDescriptorYPos + 1 + (bubble_offset >> 1), true);
			} else {
				this.drawText(this.ActionBarItemStr[this.currentPDASelection].toLowerCase().toCharArray(), 0, this.ActionBarItemStr[this.currentPDASelection].length(), (KCanvas.m_width >> 1) - (this.ItemDescriptorWidth >> 1) + this.ActionBarItemStrXOffset[this.currentPDASelection], this.ItemDescriptorYPos + 1 + (bubble_offset >> 1), true);
			}

			// The selection frame is two pixels thick, with short vertical ticks at each corner,
			// reaching 3 pixels up from the bottom edge and 2 down from the top edge; it is drawn
			// around the 35-pixel icon row starting at PDAIconH.
			g.setColor(12512765);
			g.drawLine((int)this.ActionBarItemXPos[this.currentPDASelection] - 1, this.PDAIconH + 35, (int)this.ActionBarItemXPos[this.currentPDASelection] + this.ActionBarItemWidth[this.currentPDASelection] + 1, this.PDAIconH + 35);
			g.drawLine((int)this.ActionBarItemXPos[this.currentPDASelection] - 1, this.PDAIconH + 35 - 1, (int)this.ActionBarItemXPos[this.currentPDASelection] + this.ActionBarItemWidth[this.currentPDASelection] + 1, this.PDAIconH + 35 - 1);
			g.drawLine((int)this.ActionBarItemXPos[this.currentPDASelection] - 2, this.PDAIconH, (int)this.ActionBarItemXPos[this.currentPDASelection] + this.ActionBarItemWidth[this.currentPDASelection] + 1, this.PDAIconH);
			g.drawLine((int)this.ActionBarItemXPos[this.currentPDASelection] - 2, this.PDAIconH - 1, (int)this.ActionBarItemXPos[this.currentPDASelection] + this.ActionBarItemWidth[this.currentPDASelection] + 1, this.PDAIconH - 1);
			g.drawLine((int)this.ActionBarItemXPos[this.currentPDASelection] - 1, this.PDAIconH + 35, (int)this.ActionBarItemXPos[this.currentPDASelection] - 1, this.PDAIconH + 35 - 3);
			g.drawLine((int)this.ActionBarItemXPos[this.currentPDASelection] - 2, this.PDAIconH + 35, (int)this.ActionBarItemXPos[this.currentPDASelection] - 2, this.PDAIconH + 35 - 3);
			g.drawLine((int)this.ActionBarItemXPos[this.currentPDASelection] + this.ActionBarItemWidth[this.currentPDASelection], this.PDAIconH + 35, (int)this.ActionBarItemXPos[this.currentPDASelection] + this.ActionBarItemWidth[this.currentPDASelection], this.PDAIconH + 35 - 3);
			g.drawLine((int)this.ActionBarItemXPos[this.currentPDASelection] + this.ActionBarItemWidth[this.currentPDASelection] + 1, this.PDAIconH + 35, (int)this.ActionBarItemXPos[this.currentPDASelection] + this.ActionBarItemWidth[this.currentPDASelection] + 1, this.PDAIconH + 35 - 3);
			g.drawLine((int)this.ActionBarItemXPos[this.currentPDASelection] - 1, this.PDAIconH, (int)this.ActionBarItemXPos[this.currentPDASelection] - 1, this.PDAIconH + 2);
			g.drawLine((int)this.ActionBarItemXPos[this.currentPDASelection] - 2, this.PDAIconH, (int)this.ActionBarItemXPos[this.currentPDASelection] - 2, this.PDAIconH + 2);
			g.drawLine((int)this.ActionBarItemXPos[this.currentPDASelection] + this.ActionBarItemWidth[this.currentPDASelection], this.PDAIconH, (int)this.ActionBarItemXPos[this.currentPDASelection] + this.ActionBarItemWidth[this.currentPDASelection], this.PDAIconH + 2);
			g.drawLine((int)this.ActionBarItemXPos[this.currentPDASelection] + this.ActionBarItemWidth[this.currentPDASelection] + 1, this.PDAIconH, (int)this.ActionBarItemXPos[this.currentPDASelection] + this.ActionBarItemWidth[this.currentPDASelection] + 1, this.PDAIconH + 2);
			if(this.AnimateSelection) {
				g.setColor(13395660);
				// The single row at areaY is overdrawn in the background colour before the arrow
				// is drawn, and the arrow moves up and down with SelectAnimYOffset.
				g.drawLine(0, this.areaY, KCanvas.m_width, this.areaY);
				this.drawTriangle(g, (int)this.ActionBarItemXPos[this.currentPDASelection] + (this.ActionBarItemWidth[this.currentPDASelection] >> 1), this.ItemDescriptorArrowYPos + 1 + this.SelectAnimYOffset, 6, 3, 16711680, 0, (byte)4);
			}


			// A lighter fill marks the content box as active, but only while goals (state 1) are
			// being browsed inside the section.
			if(this.PDAState == 1 && this.PDAInSection) this.DrawBox(g, this.PDAContentXPos, this.PDAContentYPos, this.PDAContentW, this.PDAContentH, 15725311, new int[]{6697932, 15725311, 6697932}, false);
			else this.DrawBox(g, this.PDAContentXPos, this.PDAContentYPos, this.PDAContentW, this.PDAContentH, 12174067, new int[]{6697932, 12174067, 6697932}, false);

			int y;
			switch(this.PDAState) {
			case 0:
				if(this.PDAInSection) {
					// studentSelectedIndex indexes studentsInDorm, whose entry then indexes
					// Student_Names; both must be in range whenever the section is open.
					this.storeMessage = Game.getWords(Game.Student_Names[this.studentsInDorm[this.studentSelectedIndex]]);
					k = KCanvas.m_width - Game.fontBlackSmall.textWidth(this.storeMessage.toCharArray(), 0, this.storeMessage.length()) >> 1;
					y = this.PDAContentYPos + this.PDAContentH / 4;
					this.drawText(this.storeMessage.toCharArray(), 0, this.storeMessage.length(), k, y, true);
				}

				// Student icons are 33 pixels tall and centred vertically in the content box.
				this.drawStudentIcons(g, this.PDAContentYPos + (this.PDAContentH - 33 >> 1));
				break;
			case 1:
				// Nothing is drawn for an empty goal slot, so no slider or arrows appear for it.
				if(Goal.currentGoals[this.CurrentPDASectionItem] != null) {
					y = this.PDAContentYPos + 3 + 5 + 6;
					k = this.PDAContentXPos + 3 + 5 + 6;
					// Goal text is clipped to the box interior minus its 3-pixel border; the clip
					// is reset to the full screen before the arrows and slider, which sit on or
					// outside that border.
					g.setClip(this.PDAContentXPos + 3, this.PDAContentYPos + 3, this.PDAContentW - 6, this.PDAContentH - 6);
					this.DrawScrollableText(Goal.getGoal(this.CurrentPDASectionItem).getName(), k, y, this.PDAContentW - 6 - 10 - 12, this.PDAContentH - 8, this.PDAGoalScrollData, (byte)0);
					short numSlots = this.getSizeByLineCount(Game.fontBlackSmall.m_height, this.getNumLinesByText(Goal.getGoal(this.CurrentPDASectionItem).getName(), this.PDAContentW - 4, 0, 0, 0), 0, 0);
					// The upper 16 bits of PDAGoalScrollData hold the vertical scroll position.
					int scrollY = this.PDAGoalScrollData >> 16;
					int rewardsY = this.PDAContentYPos + 5 * this.PDAContentH / 8;
					int textHeight = numSlots + this.PDAScrollAdditionalYSpace;
					this.drawText(this.RewardsStr.toCharArray(), 0, this.RewardsStr.length(), this.PDAContentXPos + (this.PDAContentW - this.RewardStrWidth >> 1), rewardsY, true);
					// These two calls discard their results and have no effect on drawing.
					this.RewardsStr.toCharArray();
					this.RewardsStr.length();
					int iconY = this.PDAContentYPos + this.PDAContentH - 3 - 5 - 6 - 24;
					KGraphics.drawRegion(this.OlymposIcons, 0, 24, 36, 24, 0, this.LPIconXPos, iconY);
					String lpText = ": " + String.valueOf(Goal.getGoal(this.CurrentPDASectionItem).lp);
					int lpTextHeight = this.TextHeight(lpText.toCharArray(), 0, lpText.length(), true);
					int textX = this.LPIconXPos + 3 + 36;
					this.drawText(lpText.toCharArray(), 0, lpText.length(), textX, iconY + (24 - lpTextHeight >> 1), true);
					// The olympos icon follows the LP value, placed after a 12-pixel gap plus the
					// reserved width of the value text.
					int olymposX = textX + (this.RewardValueStrWidth + 12);
					KGraphics.drawRegion(this.OlymposIcons, 0, 0, 36, 24, 0, olymposX, iconY);
					olymposX += 42;
					String olymposText = " : " + String.valueOf(Goal.getGoal(this.CurrentPDASectionItem).olympos);
					this.drawText(olymposText.toCharArray(), 0, olymposText.length(), olymposX, iconY + (24 - lpTextHeight >> 1), true);
					g.setClip(0, 0, KCanvas.m_width, KCanvas.m_height);
					if(this.PDAInSection) {
						g.setColor(6697932);
						// The double chevrons on both sides are shown only when there is more than
						// one goal to page through.
						if(Goal.getNumGoals() > 1) {
							k = this.PDAContentXPos + 3;
							y = this.PDAContentYPos + this.PDAContentH - 7;
							g.drawLine(k, y, k + 3, y - 3);
							g.drawLine(k, y, k + 3, y + 3);
							k += 2;
							g.drawLine(k, y, k + 3, y - 3);
							g.drawLine(k, y, k + 3, y + 3);
							k = this.PDAContentXPos + this.PDAContentW - 4;
							y = this.PDAContentYPos + this.PDAContentH - 7;
							g.drawLine(k, y, k - 3, y - 3);
							g.drawLine(k, y, k - 3, y + 3);
							k -= 2;
							g.drawLine(k, y, k - 3, y - 3);
							g.drawLine(k, y, k - 3, y + 3);
						}

						// A slider appears only when the text plus the extra spacing is taller
						// than the visible area (box height minus 8).
						if(textHeight > this.PDAContentH - 8) {
							k = this.PDAContentYPos + this.FindSliderY(textHeight, this.PDAContentH - 8, this.PDAContentH, scrollY);
							this.DrawSlider(this.PDAContentXPos + this.PDAContentW, k, 6697932, 12512765);
						}
					}
				}
				break;
			case 2: {
				int chapterY = this.PDAContentYPos + this.PDAContentH / 5;
				this.drawText(this.ChapterStr.toCharArray(), 0, this.ChapterStr.length(), this.PDAContentXPos + (this.PDAContentW - this.TextWidth(this.ChapterStr.toCharArray(), 0, this.ChapterStr.length()) >> 1), chapterY + 3, true);
				// The bar is centred horizontally and placed two text heights above the box's
				// vertical middle; the outline is 2 pixels larger than the fill on each axis.
				short barY = (short)(this.PDAContentYPos + (this.PDAContentH >> 1) - (this.LPTextHeight << 1) + 1);
				int barX = this.PDAContentXPos + (this.PDAContentW - this.LPProgressionWidth >> 1);
				g.setColor(0);
				this.fillRoundRect(barX, barY - 1, this.LPProgressionWidth, this.LPTextHeight + 2, 4);
				g.setColor(16766587);
				this.fillRoundRect(barX + 1, barY, this.LPProgressionWidth - 2, this.LPTextHeight, 4);
				g.setColor(12916762);
				// A zero-width meter is skipped, so an empty bar shows only its background.
				if(this.LPProgressionMeterWidth != 0) this.fillRoundRect(barX + 1, barY, this.LPProgressionMeterWidth, this.LPTextHeight, 4);
				if(this.LPProgressionMeterWidth > 15) {
					// Four flames are drawn, each taking the next entry of FLAME_COLORS and
					// wrapping the index to 0 at the array length, so the colours rotate across
					// frames; the meter must be wider than 15 pixels so the widest flame starts
					// inside the bar.
					this.drawFlame(g, barX + 1 + this.LPProgressionMeterWidth - 15, barY + (this.LPTextHeight >> 1), 15, this.LPTextHeight, FLAME_COLORS[this.CurrentFlameColor++]);
					if((int)this.CurrentFlameColor == FLAME_COLORS.length) this.CurrentFlameColor = 0;

					this.drawFlame(g, barX + 1 + this.LPProgressionMeterWidth - 13, barY + (this.LPTextHeight >> 1), 13, this.LPTextHeight, FLAME_COLORS[this.CurrentFlameColor++]);
					if((int)this.CurrentFlameColor == FLAME_COLORS.length) this.CurrentFlameColor = 0;
					
					this.drawFlame(g, barX + 1 + this.LPProgressionMeterWidth - 11, barY + (this.LPTextHeight >> 1), 10, this.LPTextHeight - 2, FLAME_COLORS[this.CurrentFlameColor++]);
					if((int)this.CurrentFlameColor == FLAME_COLORS.length) this.CurrentFlameColor = 0;
					
					this.drawFlame(g, barX + 1 + this.LPProgressionMeterWidth - 8, barY + (this.LPTextHeight >> 1), 6, this.LPTextHeight - 4, FLAME_COLORS[this.CurrentFlameColor++]);
					if((int)this.CurrentFlameColor == FLAME_COLORS.length) this.CurrentFlameColor = 0;
					
					// Anchor mode 3 centres the heart on its point; mode 20 is restored right
					// after so later draws keep the default anchoring.
					KGraphics.setAnchorMode(3);
					// Heart at the meter's tip, kept inside the bar
					int heartX = barX + 1 + this.LPProgressionMeterWidth - 2;
					// The heart is kept inside the bar by pulling it back from the right end: the
					// small 10x10 heart by 5 pixels when currentLimit is 25, the 15x15 heart by 7
					// pixels otherwise.
					if(this.currentLimit == 25) {
						if(heartX + 5 > barX + this.LPProgressionWidth) heartX = barX + this.LPProgressionWidth - 5;
						KGraphics.drawRegion(this.Hearts, 0, 15, 10, 10, 0, heartX, barY + (this.LPTextHeight >> 1) + 1);
					} else {
						if(heartX + 7 > barX + this.LPProgressionWidth) heartX = barX + this.LPProgressionWidth - 7;
						KGraphics.drawRegion(this.Hearts, 0, 0, 15, 15, 0, heartX, barY + (this.LPTextHeight >> 1) + 1);
					}
					KGraphics.setAnchorMode(20);
				}

				// Both labels are vertically centred on the bar using the height of the target
				// text; the LP label ends 1 pixel left of the bar and the target label starts 1
				// pixel right of it.
				int textOffsetY = this.LPTextHeight - this.TextHeight(this.LPTargetStr.toCharArray(), 0, this.LPTargetStr.length(), true) >> 1;
				this.drawText(this.LPStr.toCharArray(), 0, this.LPStr.length(), barX - this.TextWidth(this.LPStr.toCharArray(), 0, this.LPStr.length()) - 1, barY + textOffsetY, true);
				this.drawText(this.LPTargetStr.toCharArray(), 0, this.LPTargetStr.length(), barX + this.LPProgressionWidth + 1, barY + textOffsetY, true);

				// The calendar sits two-thirds of the way down and one-fifth of the way across;
				// for example, a box 150 high starting at y 40 gives calendarY = 40 + 300/3 = 140.
				int calendarY = this.PDAContentYPos + (this.PDAContentH << 1) / 3;
				int calendarX = this.PDAContentXPos + (this.PDAContentW << 1) / 10;
				KGraphics.drawImage(this.CalendarImg, calendarX, calendarY);
				calendarY += 4;
				this.drawText(this.DayStr.toCharArray(), 0, this.DayStr.length(), calendarX + 2 + ((Image)this.CalendarImg.ro_ref).getWidth(), calendarY + 1, true);
				calendarY -= 4;
				g.setColor(6632139);
				// The rank badge frame is centred on the rank text, which ends at 9/10 of the box
				// width minus 3.
				int rankX = this.PDAContentXPos + this.PDAContentW * 9 / 10 - 3 - (this.RankStrWidth >> 1) - 11;
				g.drawRect(rankX - 5, calendarY, 29, 28);
				g.fillRect(rankX - 3, calendarY + 2, 26, 25);
				rankX++;
				calendarY += 6;
				this.DrawPromotionBadge(this.BadgeIcons, rankX, calendarY, Game.cupidRank);
				int rankTextX = this.PDAContentXPos + this.PDAContentW * 9 / 10 - 3 - this.RankStrWidth - 1;
				calendarY += 25;
				this.drawText(this.RankStr.toCharArray(), 0, this.RankStr.length(), rankTextX, calendarY + 2, true);
				break;
			}
			// Every state from 3 to 15 except 12 shows a store page.
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 13:
			case 14:
			case 15:
				this.drawStore(g);
				break;
			case 12:
				if(this.showStats) {
					this.storeMessage = this.processText(Game.getWords(Game.PDA_STATS_EQUIP_STR_INDEX[this.pdaSelectedItem]).toCharArray(), this.studentsInDorm[this.studentSelectedIndex]);
					k = KCanvas.m_width - Game.fontBlackSmall.textWidth(this.storeMessage.toCharArray(), 0, this.storeMessage.length()) >> 1;
					y = this.PDAContentYPos + 20;
					this.DrawIcon(g, this.CharacterIcons, KCanvas.m_width - 33 >> 1, y, this.studentsInDorm[this.studentSelectedIndex], (byte)0);
					y += 1 + 42;
					this.drawText(this.storeMessage.toCharArray(), 0, this.storeMessage.length(), k, y, true);
					y += 16;
					y += 18;
					y += -5;
					// The stats block is centred assuming it is 115 pixels wide (100 + 8 + 1 + 6);
					// the result is passed on as a byte.
					k = KCanvas.m_width - 100 - 8 - 1 - 6 >> 1;

					this.drawStats(g, y, (byte)k);
				} else if(this.showEquip) {
					this.storeMessage = this.processText(Game.getWords(Game.PDA_STATS_EQUIP_STR_INDEX[this.pdaSelectedItem]).toCharArray(), this.studentsInDorm[this.studentSelectedIndex]);
					k = KCanvas.m_width - Game.fontBlackSmall.textWidth(this.storeMessage.toCharArray(), 0, this.storeMessage.length()) >> 1;
					y = this.PDAContentYPos + 20;
					this.DrawIcon(g, this.CharacterIcons, KCanvas.m_width - 33 >> 1, y, this.studentsInDorm[this.studentSelectedIndex], (byte)0);
					y += 1 + 42;
					this.drawText(this.storeMessage.toCharArray(), 0, this.storeMessage.length(), k, y, true);
					y += 20;
					k = KCanvas.m_width - Game.fontBlackSmall.textWidth(Game.getWords(1180).toCharArray(), 0, Game.getWords(1180).length()) >> 1;
					this.drawText(Game.getWords(1180).toCharArray(), 0, Game.getWords(1180).length(), k, y, true);
					y += this.TextHeight(Game.getWords(1180).toCharArray(), 0, Game.getWords(1180).length(), true) + 10;
					k = KCanvas.m_width - (12 + this.strListLargestWidth + 10) >> 1;
					g.setColor(12512765);
					int row = 0;
					int shiftX = 0;

					for(int i = 0; i < this.strList.length; ++i) {
						// Bit i of the student's item mask matches strList[i]; the byte cast
						// leaves only 8 usable bits, so at most 8 entries can be shown, and
						// unowned items take no row.
						if(Game.Student_HasItem(this.studentsInDorm[this.studentSelectedIndex], (byte)(1 << i))) {
							this.DrawBox(g, k - shiftX, y - 3, 13, 14, 12512765, new int[]{0, 12512765}, false);
							if(Game.Student_IsItemEquipped(this.studentsInDorm[this.studentSelectedIndex], (byte)(1 << i))) {
								KGraphics.drawRegion(this.CheckIcon, 0, 0, 10, 10, 0, k + 1 - shiftX, y - 1);
							}

							if(i == this.itemSelectedIndex) {
								g.setColor(12512765);
								g.fillRect(k + 12 + 10 - 1 - shiftX, y - 2, this.strListLargestWidth + 2, Game.fontBlackSmall.m_height);
							}

							this.drawText(this.strList[i].toCharArray(), 0, this.strList[i].length(), k + 12 + 10 - shiftX, y, true);
							y += Game.fontBlackSmall.m_height + 4;
						}
					}
				} else {
					this.storeMessage = this.processText(Game.getWords(Game.PDA_STATS_EQUIP_STR_INDEX[this.pdaSelectedItem]).toCharArray(), this.studentsInDorm[this.studentSelectedIndex]);
					k = KCanvas.m_width - Game.fontBlackSmall.textWidth(this.storeMessage.toCharArray(), 0, this.storeMessage.length()) >> 1;
					y = this.PDAContentYPos + 20;
					this.DrawIcon(g, this.CharacterIcons, KCanvas.m_width - 33 >> 1, y, this.studentsInDorm[this.studentSelectedIndex], (byte)0);
					y += 1 + 42;
					this.drawText(this.storeMessage.toCharArray(), 0, this.storeMessage.length(), k, y, true);
					y = this.PDAContentYPos + (this.PDAContentH << 1) / 3;
					// drawLSicons is set only while these two icons are drawn and cleared again
					// right after.
					drawLSicons = true;
					this.DrawIcon(g, this.equipStatIcon, iconsPositionsX[3], y, (byte)0, (byte)1);
					this.DrawIcon(g, this.equipStatIcon, iconsPositionsX[4], y, (byte)1, (byte)1);
					// Selectable icons begin at index 3 of iconsPositionsX, so pdaSelectedItem 0
					// or 1 chooses entry 3 or 4; offsetTriangle pushes both arrows outward by the
					// same amount.
					this.drawBoxSelection(g, iconsPositionsX[this.pdaSelectedItem + 3] + 2, y + 2, DI_width - 2, DI_height - 2, 14942264, false);
					this.drawTriangle(g, iconsPositionsX[this.pdaSelectedItem + 3] - 3 - 1 - this.offsetTriangle, y + (DI_height >> 1), 6, 12, 16711680, 16777215, (byte)1);
					this.drawTriangle(g, iconsPositionsX[this.pdaSelectedItem + 3] + (DI_width + 2) + 3 + this.offsetTriangle, y + (DI_height >> 1), 6, 12, 16711680, 16777215, (byte)0);
					drawLSicons = false;
				}
				break;
			default:
				break;
			}

			// XOR clears bit 0 here only because the enclosing check guarantees it was set;
			// running this line without that check would set the bit instead and trigger another
			// repaint.
			this.RedrawStates = (short)(this.RedrawStates ^ 1);
		}

	}
}
