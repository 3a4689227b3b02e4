package core;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import kernel.KCanvas;
import kernel.KGraphics;
import kernel.KRes;

public final class SimUI
{
	/**
	 * The bar is 39 pixels plus twice actionBar_shift, one shift for each edge.
	 */
	public static final byte	ACTION_BAR_HEIGHT				= (byte) (39 + (SimUI.actionBar_shift << 1));
	// icons sprite
	public KRes					CharacterIcons;
	// students index used in locations and descriptions panels
	private byte[]				studentsInDorm;
	public KRes					OlymposIcons;

	public KRes					StatsIcons;

	public KRes					MoodIcons;

	public KRes					PromIcon;
	public boolean				PDAInSection;
	public byte					PDAContentYPos;
	public short				PDAContentH;
	public String				DateIntroStr;
	public byte					m_avgGlobalScore;
	public static byte			DateResultsNbStats;

	// score ici est en fct de la couleur de girl1, score2 pour girl2
	public byte[]				StatsDateScore1;
	public byte[]				StatsDateScore2;

	public byte					Talker1ID;
	public byte					Talker2ID;
	public byte					StartX;
	public byte					StartY;
	public int					StartColor;
	public KRes					Hearts;
	public static boolean		showFinalScore;
	public static boolean		showDateBonus;					// affiche juste les bonus, sans le score suite a la dragues
	public static boolean		showRightStats;				// 0, c'est le premier ensemble de stats, 1 le 2ieme
	public static byte			blinkIteration;
	private int					actTriState;
	public byte					currentStatValue;
	public byte					currentMoodValue;
	public int					previousStatValue;
	public int					previousMoodValue;
	public static boolean		drawLSicons						= false;
	public byte					studentSelectedIndex;			// index perso dans layout
	public int					offsetTriangle;
	public boolean				isPDAStudentSelected;
	public boolean				showStats;					// affichage activite termine
	public String				message;
	private KRes				imgTrust;

	// Positions x des icones etudiants sur l'ecran des layouts
	public static int[]			iconsPositionsX;
	public boolean				displayDateScoreTrustMood;
	public boolean				displayDateScoreOlympos;

	public boolean				showIndicator;

	private void drawStudentIcons(Graphics g, int ymenu)
	{
		byte xc;
		// The default branch also covers zero unlocked students. In that case the modulo by
		// nUnlockedStudent would divide by zero, so callers must have at least one student.
		switch (Game.nUnlockedStudent)
		{
			default:
				for (xc = 0; xc < 3; xc++)
				{
					// With exactly three students the icons are drawn in fixed order. With more, a
					// window of three is centred on the selection. For example, with 5 students
					// and index 0, the ids are 4, 0, 1. Adding nUnlockedStudent keeps the modulo
					// operand non-negative when the index is 0.
					int studentID = Game.nUnlockedStudent == 3 ? xc : (xc + studentSelectedIndex - 1 + Game.nUnlockedStudent) % Game.nUnlockedStudent;
					DrawIcon(g, CharacterIcons, iconsPositionsX[xc], ymenu, studentsInDorm[studentID], (byte) 0);
				}
				break;
			case 1:
				DrawIcon(g, CharacterIcons, iconsPositionsX[1], ymenu, studentsInDorm[studentSelectedIndex], (byte) 0);
				break;
			case 2:
				DrawIcon(g, CharacterIcons, iconsPositionsX[3], ymenu, studentsInDorm[0], (byte) 0);
				DrawIcon(g, CharacterIcons, iconsPositionsX[4], ymenu, studentsInDorm[1], (byte) 0);
				break;
		}
		int SIselectPosX;
		// With one student, or when the three-icon window is centred, the selection always sits at
		// the middle slot, (width - 33) / 2 for a 33-pixel icon.
		if (Game.nUnlockedStudent == 1 || Game.nUnlockedStudent > 3)
		{
			SIselectPosX = KCanvas.m_width - 33 >> 1;
		}
		else
		{
			// Two students use slots 3 and 4 of iconsPositionsX, matching the case 2 drawing
			// above. Three students use slots 0..2 directly.
			SIselectPosX = iconsPositionsX[Game.nUnlockedStudent == 2 ? studentSelectedIndex + 3 // 2 joueurs
					: studentSelectedIndex];
		}
		if (PDAInSection && Game.nUnlockedStudent > 1)
		{
			drawBoxSelection(g, SIselectPosX + 1, ymenu + 1, 31, 31, 0xE40038, false);
			if (!isPDAStudentSelected)
			{
				// triangle gauche
				drawTriangle(g, SIselectPosX - 3 - 1 - offsetTriangle, ymenu + 16, 6, 12, 0xFF0000, 0xFFFFFF, (byte) 1);
				// triangle droite
				drawTriangle(g, SIselectPosX + 30 + 3 + 3 + offsetTriangle, ymenu + 16, 6, 12, 0xFF0000, 0xFFFFFF, (byte) 0);
			}
		}
	}

	private void drawSuccessMessage()
	{
		Graphics g = KGraphics.getGraphics();
		int pdaTextRandTextStartX = KCanvas.m_width / 10;
		int pdaTextTextStartY = PDAContentYPos + PDAContentH / 10 + 3;
		int pdaTextTextEndX = 8 * KCanvas.m_width / 10;
		int pdaTextTextEndYTmp = PDAContentH >> 1;
		char[] messages = Game.getWords(1109).toCharArray();
		// The wrap width leaves room for the icon plus a 10-pixel gap. The same width must be
		// passed to drawTextWrap below, or the line count will not match the drawn text.
		int numLines = getNumLinesByText(messages, pdaTextTextEndX - pdaTextRandTextStartX - ((Image) PromIcon.ro_ref).getWidth() - 10, 0, 0, 0);
		int pdaTextTextEndY = numLines * Game.fontBlackSmall.m_height;
		// The box is at least half the content height. It grows to fit the text plus 8 pixels of
		// padding when the text is taller.
		if (pdaTextTextEndY + 8 > pdaTextTextEndYTmp)
		{
			pdaTextTextEndYTmp = pdaTextTextEndY + 8;
		}
		SimUI.DrawBox(g, pdaTextRandTextStartX, pdaTextTextStartY, pdaTextTextEndX, pdaTextTextEndYTmp, 0xB9C2F3, new int[] { 0x6633CC, 0xB9C2F3, 0x6633CC }, false);
		drawTextWrap(messages, pdaTextTextEndX - pdaTextRandTextStartX - ((Image) PromIcon.ro_ref).getWidth() - 10, pdaTextRandTextStartX + ((Image) PromIcon.ro_ref).getWidth() + 10, pdaTextTextStartY + (pdaTextTextEndYTmp - pdaTextTextEndY >> 1), 0, 0, (byte) 0);
		KGraphics.drawImage(PromIcon, pdaTextRandTextStartX + 5, pdaTextTextStartY + (pdaTextTextEndYTmp - ((Image) PromIcon.ro_ref).getHeight() >> 1));
	}

	private void drawEndOfActivityMessage()
	{
		Graphics g = KGraphics.getGraphics();
		char[] s = Game.getWords(2478).toCharArray();
		// Substitution is applied twice, so a placeholder that appears twice, or one produced by
		// the first pass, is also replaced.
		s = processText(s, Game.Follower).toCharArray();
		s = processText(s, Game.Follower).toCharArray();

		int vMin = KCanvas.m_height - ACTION_BAR_HEIGHT - 30 >> 1;
		int vX = 0;
		int vY = PDAContentYPos + (vMin >> 2);
		int vW = KCanvas.m_width + vX;
		int vH = vMin;
		int paddingTop = 5;
		int spacing = 5;
		int imageHeight = 31;
		int altmitY = (imageHeight - Game.fontBlackSmall.m_height >> 1) - 3;
		SimUI.DrawBox(g, vX, vY, vW, vH, 0xB9C2F3, new int[] { 0x6633CC, 0xB9C2F3, 0x6633CC }, false);
		int ay = vY + 3 + paddingTop;
		int numLines = drawTextWrap(s, vW, 3, ay, 0, 0, (byte) 2);

		int mitY = ay + numLines + spacing;
		String prevSMV = String.valueOf(previousMoodValue);
		String prevStV = String.valueOf(previousStatValue);
		int wmax = TextWidth(Game.STR_ZERO, 0, 1) * 3;
		int prevStVWidth = TextWidth(prevStV.toCharArray(), 0, prevStV.length());

		// This reserves space for the 31-pixel icon, 42 pixels for the arrows, and two numbers of
		// three zero-widths each. Halving the rest centres the row.
		int prevScoreX = vX + vW - imageHeight - 42 - (wmax << 1) - 6;
		prevScoreX = prevScoreX >> 1;
		int prevScoreY = mitY + (vY + vH - mitY + spacing >> 1) - imageHeight - 10;
		ay = prevScoreY + imageHeight + 10;
		drawLSicons = true;
		DrawIcon(g, StatsIcons, prevScoreX, prevScoreY, Game.currentLocation, (byte) 0);
		drawLSicons = false;
		DrawMoodIcon(g, MoodIcons, prevScoreX, ay, (byte) 2);
		prevScoreX += 36;
		// stats
		drawText(prevStV.toCharArray(), 0, prevStV.length(), prevScoreX + (wmax - prevStVWidth >> 1), prevScoreY + altmitY, true);
		// humeur
		int prevSMVWidth = TextWidth(prevSMV.toCharArray(), 0, prevSMV.length());
		drawText(prevSMV.toCharArray(), 0, prevSMV.length(), prevScoreX + (wmax - prevSMVWidth >> 1), ay + altmitY, true);
		// fleches
		int newScoreX = prevScoreX;
		newScoreX += wmax + spacing;
		// actTriState runs 0..5. In states 0..2 arrows appear one by one. In states 3..5 they
		// disappear from the left, since slots up to actTriState % 3 are skipped.
		if (actTriState < 6)
		{
			int trianglesColorStats = 0x00FF00;
			int trianglesColorHumeur = 0x00FF00;
			// The mood arrows turn red only when mood dropped. The stat arrows are always green.
			if (currentMoodValue - previousMoodValue < 0)
			{
				trianglesColorHumeur = 0xFF0000;
			}
			int maxt = actTriState % 3;
			for (int t = 0; t <= actTriState; t++)
			{
				int vt = t % 3;
				if (actTriState >= 3 && vt <= maxt)
				{
					continue;
				}
				drawTriangle(g, newScoreX + vt * 9, prevScoreY + 10, 15, 15, trianglesColorStats, 0, (byte) 0);
				drawTriangle(g, newScoreX + vt * 9, ay + 10, 15, 15, trianglesColorHumeur, 0, (byte) 0);
			}
		}
		newScoreX += 32;

		String newS_MV = String.valueOf(currentMoodValue);
		String newSV = String.valueOf(currentStatValue);
		// stats
		drawText(newSV.toCharArray(), 0, newSV.length(), newScoreX + (wmax - TextWidth(newSV.toCharArray(), 0, newSV.length()) >> 1), prevScoreY + altmitY, true);
		// humeur
		drawText(newS_MV.toCharArray(), 0, newS_MV.length(), newScoreX + (wmax - TextWidth(newS_MV.toCharArray(), 0, newS_MV.length()) >> 1), ay + altmitY, true);
	}

	private void DrawDateStatsResults()
	{
		int prevScoreY = 3 + 3;
		for (int i = 0; i < DateResultsNbStats; i++)
		{
			int affScoreY = prevScoreY;
			// dessine les icones
			int x = KCanvas.m_width - 18 >> 1;
			// Row i of the StatsIcons sheet is one 18x18 icon per stat. DateResultsNbStats must
			// not exceed the rows in the sheet.
			KGraphics.drawRegion(StatsIcons, 0, i * 18, 18, 18, 0, x, affScoreY);
			Graphics g = KGraphics.getGraphics();
			g.setColor(0);
			g.drawRect(x, affScoreY, 18, 18);
			if (showStats || !showRightStats)
			{
				x = x - 21;
				// couleur fille 1
				byte v1 = 0;
				if (showDateBonus)
				{
					v1 = Game.tabDateScore1[i];
					if (!showIndicator)
					{
						// Scores at index i+4 are bonuses subtracted when the indicator is off.
						// This assumes at most four stats, or the indices would overlap.
						v1 -= Game.tabDateScore1[i + 4];
					}
				}
				else
				{
					v1 = StatsDateScore1[i];
				}
				// dessin du coeur plein pour vert, demi pour orange, vide pour rouge
				for (int j = 0; j < 5; j++)
				{
					// dessin du coeur plein pour vert, demi pour orange, vide
					// pour rouge
					if (v1 >= 2)
					{
						// dessin du coeur plein
						KGraphics.drawRegion(Hearts, 0, 0, 15, 15, 0, x, affScoreY + 1);
						v1 -= 2;
					}
					else if (v1 == 1)
					{
						// dessin du coeur a demi rempli
						KGraphics.drawRegion(Hearts, 15, 0, 15, 15, 2, x, affScoreY + 1);
						v1 = 0;
					}
					else
					{
						// dessin du coeur vide
						KGraphics.drawRegion(Hearts, 15 * 2, 0, 15, 15, 0, x, affScoreY + 1);
					}
					// The left column is drawn right to left, so its first heart sits next to the
					// central stat icon.
					x = x - 18;
				}
			}
			if (showStats || showRightStats)
			{
				x = (KCanvas.m_width + 18 >> 1) + 6;
				// couleur fille 2
				byte v2 = 0;
				if (showDateBonus)
				{
					v2 = Game.tabDateScore2[i];
					if (!showIndicator)
					{
						v2 -= Game.tabDateScore2[i + 4];
					}
				}
				else
				{
					v2 = StatsDateScore2[i];
				}
				for (int j = 0; j < 5; j++)
				{
					// dessin du coeur plein pour vert, demi pour orange, vide
					// pour rouge
					if (v2 >= 2)
					{
						// dessin du coeur plein
						KGraphics.drawRegion(Hearts, 0, 0, 15, 15, 0, x, affScoreY + 1);
						v2 -= 2;
					}
					else if (v2 == 1)
					{
						// dessin du coeur a demi rempli
						KGraphics.drawRegion(Hearts, 15, 0, 15, 15, 0, x, affScoreY + 1);
						v2 = 0;
					}
					else
					{
						// dessin du coeur vide
						KGraphics.drawRegion(Hearts, 15 * 2, 0, 15, 15, 0, x, affScoreY + 1);
					}
					x = x + 18;
				}// fin for j
			}
			prevScoreY += 21;
		}
	}

	private void drawAverageScore(int x, int y)
	{
		int averageScore = m_avgGlobalScore;
		// The global bonus is removed unless both the indicator and the bonus display are on.
		if (!showIndicator || !showDateBonus)
		{
			averageScore -= Game.m_globalAvgDateBonus;
		}

		for (int i = 0; i < 5; i++)
		{
			if (averageScore >= 2)
			{
				// dessin du coeur plein
				KGraphics.drawRegion(Hearts, 0, 0, 15, 15, 0, x, y);
				averageScore -= 2;
			}
			else if (averageScore == 1)
			{
				// dessin du coeur a demi rempli
				KGraphics.drawRegion(Hearts, 15, 0, 15, 15, 0, x, y);
				averageScore = 0;
			}
			else
			{
				// dessin du coeur vide
				KGraphics.drawRegion(Hearts, 15 * 2, 0, 15, 15, 0, x, y);
			}
			x = x + 18;
		}
		if (!showFinalScore && (showStats || showDateBonus))
		{
			// The message box is shown only while the blink counter is positive. It sits 10 pixels
			// above the hearts row.
			if (blinkIteration > 0)
			{
				int messageH = 3 + 3 + TextHeight(message.toCharArray(), 0, message.length(), true) + 10;
				int messageW = 3 + 3 + TextWidth(message.toCharArray(), 0, message.length()) + 10;
				int messageY = y - 10 - messageH;
				int messageX = KCanvas.m_width - messageW >> 1;
				Graphics g = KGraphics.getGraphics();
				DrawBox(g, messageX, messageY, messageW, messageH, 0xFFCCFF, new int[] { 0xFF99FF, 0xFFCCFF, 0xFF99FF }, false);
				drawText(message.toCharArray(), 0, message.length(), messageX + 3 + 5, messageY + 3 + 5, true);
			}
		}
	}

	private void drawFinalDateScore()
	{
		Graphics g = KGraphics.getGraphics();
		int v2 = 0;
		int vW = KCanvas.m_width - 60;
		int vH = KCanvas.m_height - 93;
		int vY = KCanvas.m_height - vH - 30 >> 1;
		int vX = KCanvas.m_width - 93 - 10 >> 1;
		vX -= 2;
		int prevScoreY = vY + 5;
		int endY = prevScoreY + vH;

		SimUI.DrawBox(g, KCanvas.m_width - vW >> 1, vY, vW, vH, 0xA890E8, new int[] { 0xE1E1E1, 0xD8C0F8, 0xA890E8 }, false);

		DrawIcon(g, CharacterIcons, vX, prevScoreY, Talker1ID, (byte) 0);
		vX += 36;

		drawLSicons = true;
		drawLoveIcon(g, vX + 7, prevScoreY + 7, (byte) 1);
		drawLSicons = false;
		vX += 36;

		DrawIcon(g, CharacterIcons, vX, prevScoreY, Talker2ID, (byte) 0);
		prevScoreY += 36;
		drawAverageScore(KCanvas.m_width - 79 >> 1, prevScoreY);
		prevScoreY += 15;
		int bX = (KCanvas.m_width >> 1) - 31;
		v2 = prevScoreY + drawTextWrap(DateIntroStr.toCharArray(), vW - 2 - 2, (KCanvas.m_width - vW >> 1) + 2, prevScoreY + 2, 0, 0, (byte) 2);
		v2 += 5;
		// The remaining height is centred around a 101-pixel block of modifier rows.
		v2 = v2 + (endY - v2 - 101 >> 1);
		if (displayDateScoreTrustMood)
		{
			// show mood modifier
			DrawMoodIcon(g, MoodIcons, bX, v2, (byte) 2);
			String text = ": ";
			if (Game.moodModifier >= 0)
			{
				text += "+";
			}
			text += String.valueOf(Game.moodModifier);
			char[] s4 = text.toCharArray();
			int textH = TextHeight(s4, 0, s4.length, true);
			int bTextX = bX + 18 + 5;
			int bTextY = v2 + (18 - textH >> 1);
			drawText(s4, 0, s4.length, bTextX, bTextY, true);
			// show trust modifier
			v2 += 18 + 5;
			drawLSicons = true;
			DrawIcon(g, imgTrust, bX, v2, (byte) 0, (byte) 0);
			drawLSicons = false;

			text = ": ";
			if (Game.trustModifier >= 0)
			{
				text += "+";
			}
			text += String.valueOf(Game.trustModifier);
			s4 = text.toCharArray();
			textH = TextHeight(s4, 0, s4.length, true);
			bTextY = v2 + (18 - textH >> 1);
			drawText(s4, 0, s4.length, bTextX, bTextY, true);
		}
		if (displayDateScoreOlympos)
		{
			String text = ": +" + String.valueOf(Game.moneyBonus);
			char[] s4 = text.toCharArray();
			v2 += 5;
			bX = (KCanvas.m_width >> 1) - 36;
			int imageH = 24;
			if (displayDateScoreTrustMood)
			{
				v2 += 18;
			}
			else
			{
				// Without the mood and trust rows above, the Olympos row moves up 3 pixels instead
				// of skipping 18.
				v2 -= 3;
			}
			KGraphics.drawRegion(OlymposIcons, 0, 0, 36, imageH, 0, bX, v2);
			int textH = TextHeight(s4, 0, s4.length, true);
			int bTextY = v2 + (imageH - textH >> 1);
			drawText(s4, 0, s4.length, bX + 36 + 4, bTextY, true);
		}
	}

	private void DrawBackgroundSquareAnim()
	{
		Graphics g = KGraphics.getGraphics();
		int actualColor = StartColor;
		// couleur du premier carre de la ligne courante
		int lineColor = StartColor;
		g.setColor(actualColor);
		// On se positionne en (0,0)
		int posY = 0;
		// StartX is incremented here and again by the pre-increment on the next line, so the
		// horizontal offset advances two pixels per frame while the vertical one advances one.
		StartX++;
		// Both offsets wrap modulo 50, the side of one checker square, so they stay in 0..49 and
		// the pattern scrolls by less than a square before repeating.
		StartX = (byte) (++StartX % 50);
		StartY = (byte) (++StartY % 50);
		g.fillRect(0, 0, StartX, StartY);
		// An offset of zero means the grid has moved by one whole square, so the starting colour
		// is swapped to keep the checker pattern continuous across the wrap.
		if (StartX <= 0 || StartY <= 0)
		{
			// Decalage d'un carre entier : on change la couleur de depart
			actualColor = actualColor == 0xCFB3FB ? 0xB79DF6 : 0xCFB3FB;
			StartColor = actualColor;
			lineColor = actualColor;
		}
		int posX = StartX;
		// The first row is only StartY pixels tall, because the grid is shifted up by the offset;
		// every row after it is a full 50.
		byte tailleCoteCarreY = StartY;
		while (posY < KCanvas.m_height)
		{
			// On change de couleur a chaque rectangle
			for (; posX < KCanvas.m_width; posX += 50)
			{
				actualColor = actualColor == 0xCFB3FB ? 0xB79DF6 : 0xCFB3FB;
				g.setColor(actualColor);
				g.fillRect(posX, posY, 50, tailleCoteCarreY);
			}
			// On se positionne sur la ligne suivante
			posY += tailleCoteCarreY;
			tailleCoteCarreY = 50;
			// A chaque fin de ligne, on change de couleur
			lineColor = actualColor = lineColor == 0xCFB3FB ? 0xB79DF6 : 0xCFB3FB;
			g.setColor(actualColor);
			// Element partiel en debut de ligne
			g.fillRect(0, posY, StartX, 50);
			posX = StartX;
		}
	}
}
