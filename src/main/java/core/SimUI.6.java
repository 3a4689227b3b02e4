package core;

import dialog2.MMDiaElmt;
import dialog2.MMSceneState;

import javax.microedition.lcdui.Graphics;

import kernel.KCanvas;
import kernel.KGraphics;
import kernel.KRes;
import kernel.KResource;
import kernel.KSound;
import kernel.KUtils;

public final class SimUI
{

	public static SimUI m_instance;
	public boolean ItemActivated;
	public long FrameCpt;
	public long Time;
	public long IconFrameCpt;
	public long PDAAlertFrameCpt;
	public long PDAAlertTime;
	public char[] StudentNameStr;
	public short StudentNameStrWidth;
	public KRes CharacterIcons;
	public KRes  Activities;
	public KRes  MenuItems;
	private byte studentsInDorm[];
	public byte FirstStudentShown;
	public byte LastStudentShown;
	public String SayBye;
	public byte SayByeWidth;
	public KRes OlymposIcons;
	public KRes StatsIcons;
	public KRes MoodIcons;
	public byte Talker2ID;
	public boolean NGShowMood;
	public char[][][] MenuChoices;
	public byte[] MenuCurrentChoice;
	public byte CurrentItem;
	public byte CurrentSubItem;
	public int menuStudentIdx;
	public byte prevStudentMenuChoice;
	public static final int DESCRIPTOR_COLOR[];
	public short RedrawStates;
	public short fullDrawMask;
	public short StatBoxH;
	public short nbStudentPerStatPage;
	public short StatBoxContentYOffset;
	public short StatBoxContentXOffset;
	public short NbStatPages;
	public short CurrentStatPage;
	public short StatValueBoxH;
	public byte ArrowOffset;
	public short statIdentificationX;
	private int yPos_EOD;
	public boolean studentSelectInAreaInit;
	public KRes imgGradient;
	public byte imgGradientId;
	public byte prevCurrentItem;

    public static int EOD_WIDTH_OFFSET;

	public final boolean endDayStatsLoading()
	{
		switch (Game.m_substate_load)
		{
		default:
			break;
		case 0:
			Game.LoadingAdvance(true);
			break;
		case 1:
			for (int i = 0; i < 8; i++)
			{
				for (int j = 0; j < 6; j++)
					Game.Student_StartOfDayStats[i][j] = (byte)((Game.Student_Stats[i][j]>>16)-Game.Student_StartOfDayStats[i][j]);
			}
				

            if (KSound.s_enabled)
                Game.SoundLoad((byte) 0);
            Game.LoadingAdvance(true);
            break;
		case 2:
			if (OlymposIcons != null)
				OlymposIcons = KResource.releaseRes(OlymposIcons.ro_hHandle);
            if (CharacterIcons == null)
                CharacterIcons = KResource.load((short) 3077, (byte) 1);
            Game.LoadingAdvance(true);
            break;
		case 3:
            if (StatsIcons == null)
                StatsIcons = KResource.load((short) 16391, (byte) 1);
            Game.LoadingAdvance(true);
			break;
		case 4:
            if (MoodIcons == null)
                MoodIcons = KResource.load((short) 16390, (byte) 1);
			Game.LoadingAdvance(true);
			break;
		case 5:
			StatValueBoxH = (short)(TextHeight("3".toCharArray(), 0, "3".length(), true) + 2);
		{
			short titleH = 0;
			
				yPos_EOD = 4;

			StatBoxH = (short)(KCanvas.m_height - yPos_EOD - 30 - 4);

			statIdentificationX = (short)((KCanvas.m_width-2 >> 1) - 32 - 4);
			
			nbStudentPerStatPage = (byte) 4;
			
			// Spreads the free height evenly over the rows of 4 students, each 31 pixels tall,
			// after a 30 pixel band and 8 pixels of margin. Integer division drops the remainder.
			StatBoxContentYOffset = (short) ((KCanvas.m_height - 30 - 2 - 6 - nbStudentPerStatPage * 31) / nbStudentPerStatPage);
			
			StatBoxContentXOffset = (short) (((KCanvas.m_width - 2 - 4 - 153 ) >> 1) - EOD_WIDTH_OFFSET);

			Game.LoadingAdvance(true);
		}
			break;
		case 6:
    						
			// Runs after step 5 on every load, so the X offset always ends up 15 pixels to the
			// right of the centred value, and the identification column sits at a fixed X.
			StatBoxContentXOffset += 15;
			statIdentificationX = 11;
			Game.LoadingAdvance(true);
			break;
		case 7:
			// Page count is the ceiling of unlocked students over students per page, with at least
			// one page. Example: 6 students at 4 per page gives 2 pages; 3 students gives 1.
			NbStatPages = (short) (nbStudentPerStatPage<Game.nUnlockedStudent?
					(Game.nUnlockedStudent%nbStudentPerStatPage==0?Game.nUnlockedStudent/nbStudentPerStatPage:Game.nUnlockedStudent/nbStudentPerStatPage+1)
					:1);
			CurrentStatPage = 0;
			ArrowOffset = 0;
			FrameCpt = 0L;
			IconFrameCpt = 0L;
			PDAAlertFrameCpt = 0L;
			Time = PDAAlertTime = System.currentTimeMillis();
			studentsInDorm = Game.GetUnlockedStudents();
			Game.LoadingAdvance(true);
			break;
		case 8:
			Game.LoadingAdvance(true);
			break;
		case 9:
			fullDrawMask = 5;
			RedrawStates = 5;
			Game.setIndicatorCenter((byte) 2);
			Game.setIndicatorLeft((byte) 0);
			return true;
		}

		return false;
	}

	public final void CreateStudentMenu()
	{
		int nbChoices = 0;
		if (KUtils.getBit(Game.settings, 2))
			nbChoices++;
		if (KUtils.getBit(Game.settings, 0))
			nbChoices++;
		if (KUtils.getBit(Game.settings, 1))
			nbChoices++;
		boolean hasCrush = KUtils.getBit(Game.settings, 3)
				&& Game.Student_GetCrushOrCoupleIdx(Talker2ID) != -1;
		if (hasCrush)
			nbChoices++;
		if (Game.m_state == 42)
			nbChoices++;

		// The array size must match exactly the number of choices filled in below, so each
		// condition here has to appear in the same form in the filling steps.
		char[][] choices = new char[nbChoices][];
		int curChoice = 0;
		byte whichStudentDate;
		if (KUtils.getBit(Game.settings, 2))
		{
			// Choice 0 is always this entry when the bit is set, which is why the cursor is
			// advanced before the assignment.
			curChoice++;
			choices[0] = Game.getWords(2114).toCharArray(); 
		}

		if (KUtils.getBit(Game.settings, 0))
			choices[curChoice++] = Game.getWords(2118).toCharArray();

		if (KUtils.getBit(Game.settings, 1))
		{
			char ret[];
			// The date label is shown when a date exists and its state is 2, or state 0 with a
			// male student, or state 1 with a female student. Otherwise the plain label is used.
			if ((whichStudentDate = Game.GetStudentDate(Talker2ID, true)) != -1
					&& (Game.dateState[whichStudentDate] == 2
							|| (Game.dateState[whichStudentDate] == 0 && Game.Student_IsMale(Talker2ID)) 
							|| (Game.dateState[whichStudentDate] == 1 && !Game.Student_IsMale(Talker2ID)))) 
				ret = Game.getWords(2140).toCharArray(); //date
			else
				ret = Game.getWords(2124).toCharArray();
			
			choices[curChoice++] = ret ;
		}
		
		String suffixCouple = " ";
		if (hasCrush)
			choices[curChoice++] = Game.getWords(2673).toCharArray(); //couple			

		
		if (Game.m_state == 42)
		{
			choices[curChoice] = new String(
					Game.getWords(819) + suffixCouple
							+ new String(Game.AreaNames[Game.currentLocation]))
					.toCharArray();
		}

		menuStudentIdx = MakeMenu(null, null, choices, true, (byte) -1);

		Game.setIndicatorCenter((byte) 6);
		// Restores the last chosen entry, clamped to the last item because the menu may have fewer
		// entries this time. The value is then reset to -1 so it is used only once.
		if (prevStudentMenuChoice != -1)
		{
			if (prevStudentMenuChoice >= MenuChoices[menuStudentIdx].length)
				prevStudentMenuChoice = (byte) (MenuChoices[menuStudentIdx].length - 1);
			MenuCurrentChoice[menuStudentIdx] = prevStudentMenuChoice;
		}
		prevStudentMenuChoice = -1;
	}

	

	public final void InitStudentSelectInArea()
	{
		if (CharacterIcons == null)
			CharacterIcons = KResource.load((short) 3077, (byte) 1);
		ItemActivated = true;
		byte studentAvailable[] = new byte[4];
		// Students 0 to 3 are taken when the talker is male and 4 to 7 otherwise, and only active
		// ones are kept.
		int start = Game.Student_IsMale(Talker2ID) ? 0 : 4;
		int firstAvailable = 0;
		CurrentSubItem = 0;
		for (int i = 0; i < 4; i++)
			if (Game.Student_IsActive[i + start])
				studentAvailable[firstAvailable++] = (byte) (i + start);

		studentsInDorm = new byte[firstAvailable];
		for (int i = 0; i < firstAvailable; i++)
			studentsInDorm[i] = studentAvailable[i];

		// The selection starts on the second student when there is more than one. With no active
		// student the array is empty, and the name lookup below would index out of range.
		if (studentsInDorm.length > 1)
			CurrentSubItem = 1;
		FirstStudentShown = 0;
		LastStudentShown = 2;
		StudentNameStr = (Game.getWords(2130) + Game
				.getWords(Game.Student_Names[studentsInDorm[CurrentSubItem]]))
				.toCharArray();
		StudentNameStrWidth = (short) TextWidth(StudentNameStr, 0,
				StudentNameStr.length);
		Game.setIndicatorCenter((byte) 6);
		studentSelectInAreaInit = true;
		RedrawStates = fullDrawMask;
	}

	

	public final void MoveStudentSelectInArea()
	{
		boolean studentMoved = false;
		// Action code -6 leaves the selection. State 13 returns to state 5 instead of going back
		// to itself.
		if (KCanvas.m_actionCode == -6)
		{
			if (Game.m_state != 42)
			{
				if (Game.m_previous_state == 13)
					Game.SetState((byte) 5);
				else
					Game.SetState(Game.m_previous_state);
			} else
			{
				Game.setIndicatorLeft((byte) 0);
			}
			studentSelectInAreaInit = false;
		} else
		if (KCanvas.m_actionCode == 8)
		{
			Game.setIndicatorCenter((byte) 6);
			studentSelectInAreaInit = false;
			if (Game.m_state == 42)
			{
				Game.talkingAbout = studentsInDorm[CurrentSubItem];
				Game.LoadDialogScene((byte) 1, (byte) 42, (byte) 5);
				if (KSound.s_enabled)
					Game.SoundPlay((byte) 5, false);
				studentSelectInAreaInit = false;
				menuStudentIdx = -1;
				Game.setIndicatorLeft((byte) 0);
				m_instance.RedrawStates = m_instance.fullDrawMask;
			} else
			{
				OnStudentSelect();
				studentSelectInAreaInit = false;
			}
		} else
		if (KCanvas.m_actionCode == 2)
		{
			// Selection and the visible window all move together and wrap at both ends, so the
			// window stays in step with the selected student.
			CurrentSubItem--;
			if (CurrentSubItem < 0)
				CurrentSubItem = (byte)(studentsInDorm.length - 1);
			FirstStudentShown--;
			if (FirstStudentShown < 0)
				FirstStudentShown = (byte) (studentsInDorm.length - 1);
			LastStudentShown--;
			if (LastStudentShown < 0)
				LastStudentShown = (byte) (studentsInDorm.length - 1);
			studentMoved = true;
			Game.setIndicatorCenter((byte) 6);
			RedrawStates = fullDrawMask;
		}else
		if (KCanvas.m_actionCode == 5)
		{
			CurrentSubItem++;
			if (CurrentSubItem >= studentsInDorm.length)
				CurrentSubItem = 0;
			FirstStudentShown++;
			if (FirstStudentShown >= studentsInDorm.length)
				FirstStudentShown = 0;
			LastStudentShown++;
			if (LastStudentShown >= studentsInDorm.length)
				LastStudentShown = 0;
			studentMoved = true;
			Game.setIndicatorCenter((byte) 6);
			RedrawStates = fullDrawMask;
		}
		if (studentMoved)
		{
			StudentNameStr = (Game.getWords(2130) + Game
					.getWords(Game.Student_Names[studentsInDorm[CurrentSubItem]]))
					.toCharArray();
			StudentNameStrWidth = (short) TextWidth(StudentNameStr, 0,
					StudentNameStr.length);
		}
	}

	private void DrawStudentSelectInArea()
	{
		Graphics g = KGraphics.getGraphics();
		// Bit 1 asks for a full redraw, and it is cleared right after. Otherwise only the
		// selection box is drawn.
		if ((RedrawStates & 1) == 1)
		{
			DrawStudentSelection(g);
			RedrawStates ^= 1;
		} else
		{
			int sizeX = KCanvas.m_width - 16;
			// Keeps size minus the 6 pixel border even, so halving it for centring gives a whole
			// number.
			if ((sizeX - 6 & 1) != 0)
				sizeX++;
			int sizeYText = Game.fontBlackSmall.m_height;
			int sizeY = 66 + sizeYText;
			if ((sizeY - 6 & 1) != 0)
				sizeY++;
			int startX = KCanvas.m_width - sizeX >> 1;
			int startY = KCanvas.m_height - sizeY >> 1;
			startY += 10;
			sizeX -= 6;
			sizeY -= 6;
			int spaceInterICO;
			if(studentsInDorm.length == 2)
				spaceInterICO = sizeX >> 1;
			else
				spaceInterICO = (sizeX >> 1) - 16;


			// Half the gap left after one 33 pixel icon within each slot. With one student the
			// icon is moved one slot over so it sits in the middle.
			int decalX = (spaceInterICO - 33 >> 1);
			int icoStartY = startY + sizeYText + (sizeY - sizeYText >> 1) - 16 + 3;
			int icoStartX =  startX + decalX + 3;
			if(studentsInDorm.length == 1)
				icoStartX += 33 + decalX;
			
			// walk from the first shown student to the selected one, wrapping around
			int i=0;
			for (i = FirstStudentShown; i != CurrentSubItem; i++)
			{
				icoStartX += 33 + decalX;
				if(studentsInDorm.length == 2)
					icoStartX += decalX;
				// Setting i to -1 lets the i++ bring it back to 0, so the walk wraps from the last
				// student to the first.
				if (i == studentsInDorm.length-1)
					i = -1;
			}
			drawBoxSelection(g, icoStartX, icoStartY, 33, 33, DESCRIPTOR_COLOR[4], !Game.showMessage);
		}
	}

	private void SetDialogState300K()
	{
		switch (Game.m_state)
		{
		case 42:
			fullDrawMask = 31;
			RedrawStates = 31;
			// In state 42 the icon, menu and activity resources are released to free memory for
			// the dialog, and every redraw bit is set.
			if (CharacterIcons != null)
				CharacterIcons = KResource.releaseRes(CharacterIcons.ro_hHandle);
			if (MenuItems != null)
				MenuItems = KResource.releaseRes(MenuItems.ro_hHandle);
			if (Activities != null)
				Activities = KResource.releaseRes(Activities.ro_hHandle);

			break;
		}
		prevCurrentItem = CurrentItem;
	}

	public final boolean HangOutWithStudent()
	{
		Game.setIndicatorLeft((byte) 0);
		fullDrawMask = 29;
		byte state = Game.HangoutWith(Talker2ID);
		boolean success = false;
		if(state == 1)
		{
			if (SayBye == null)
			{
				SayBye = Game.getWords(2457);
				// Width is measured on the lower-case text, with 8 pixels of padding. It is worked
				// out only once because SayBye is then kept.
				SayByeWidth = (byte) TextWidth(SayBye.toLowerCase().toCharArray(), 0, SayBye.length());
				SayByeWidth += 8 ;
			}
			success = true;
		}
		
		
		
		RedrawStates = 29;
		Game.setIndicatorCenter((byte) 2);
		return success;
	}

	

	public final boolean nanoInit()
	{
		byte lastAnswer = 0;
		// Every case except the last moves to the next substate. Case 3 resets the substate to 0
		// and reports that loading is done.
		switch (Game.m_substate_load)
		{

		case 0:
		default:
			break;

		case 1:
			NGShowMood = false;
			FillNanogameArray(Talker2ID);
			break;

		case 2:
		{
			dialogInit(lastAnswer = (byte) 1);
			if (StatsIcons == null)
				StatsIcons = KResource.load((short) 16391, (byte) 1);
			InitDialogBox300K(lastAnswer);
			break;
		}
		case 3:
			CurrentSubItem = 1;
			MMDiaElmt.dia_simple_m_text = processText(Game.getWords(5875)
					.toCharArray(), Talker2ID).toCharArray();
			RedrawStates = 29;
			fullDrawMask = 29;
			Game.setIndicatorCenter((byte) 6);
			Game.setIndicatorLeft((byte) 0);
			Game.m_substate_load = 0;
			MMSceneState.mm_variable[16] = 0;
			return true;
		}
		Game.m_substate_load++;
		return false;
	}

	public final void releaseGradient()
	{
		// Sets the id to -1 first so that no gradient is treated as loaded, even when the image
		// was never loaded.
		imgGradientId = -1;
		if (imgGradient != null)
            imgGradient = KResource.releaseRes(imgGradient.ro_hHandle);
	}
}
