package core;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import kernel.KCanvas;
import kernel.KGraphics;
import kernel.KRes;
import kernel.KResource;
import kernel.KSound;
import kernel.KUtils;

public final class SimUI
{
	public static SimUI m_instance;
	
	public boolean ShowStudent = false;
	public boolean ShowChangedSlot = true;
	
	public KRes Activities;
	private byte[] studentsInDorm;
	
	private String CurrentlyStr;
	private String FreeStr;
	private String amStr;
	private String pmStr;
	

	// BASE UI VARS
	public final static int[] MENU_COLOR;
	public final static int[] MAIN_MENU_BORDERS;

	public static final int[] MAP_BUILDINGS_COORD;
	public static final byte[] MAP_AREA_INDEXES;
	
	public short ScheduleXPos;
	public short ScheduleYPos;
	public short ScheduleHeight;
	
	public short ScheduleReducedYPos;
	public short ScheduleReducedHeight;
	public short ScheduleWidth;
	
	public short CurrentActXPos;
	public short CurrentActYPos;
	public short ScheduleSquaresXPos;
	public short h_space_between_boxes;
	public short v_space_between_boxes;
	public short schedShadowSize; 
	public short ScheduleSquaresYPos;
	public short xPos;
	public short AmTxtXPos;
	public short AmTxtYPos;
	public byte[] ActivitySchedule;
	public byte Talker2ID;
	
	//UI vars for Credits
	public String[] CreditsStr;
	public int CreditsScrollData;
	public int CreditsBoxX;
	public int CreditsBoxY;
	public int CreditsBoxW;
	public int CreditsBoxH;
	public int CreditsNbLineShown;
	public boolean CreditsFirstDraw;
	public byte CurrentSubItem; //selected sub item (schedule slot, campus map area)
	
	public short RedrawStates; //bitmap of screen parts to be redrawn
	private int text_offset;
	private int FreeStr_height;
	private boolean size116;
	public byte studentSelectedIndex;
	public static boolean moveTriangle;
	public boolean areaLoaded;
	public byte itemSelectedIndex;
	private int splitStringMaxLine;
	private int splitStringSegment;
	private int splitStringActiveIndex;
	private int charCpt;
	public boolean showIndicator;
	public int blinkTimer;
	
	public KRes CharacterIcons;
	public KRes MenuItems;
	public KRes campusMap;
	public KRes selectCircle;
	public int nbStudentsByArea;

	private void DrawSchedule()
	{
		Graphics g = KGraphics.getGraphics();

		//draw background of the schedule and calendar
		final int[] col = { MENU_COLOR[4] , 0xfcd8ff , MENU_COLOR[4] };

		if(Game.m_state == 21)
		{
			DrawBox(g , ScheduleXPos - 0 , ScheduleYPos , ScheduleWidth + 0 , ScheduleHeight , 0xfcd8ff , col , false); 
		}
		else 
			DrawBox(g , ScheduleXPos , ScheduleReducedYPos , ScheduleWidth , ScheduleReducedHeight , 0xfcd8ff , col , false); 

		
		if(!size116)
			text_offset = 0;
		
//*** DRAW CURRENT STUDENT (NPC) ACTIVITY
		if(Game.m_state == 21)
			xPos = (short)(CurrentActXPos + 0);				
		else
			xPos = CurrentActXPos;				
	
		if(Game.m_state == 21)
		{
			// The talker's own schedule entry wins. Next comes the other-student icon from
			// ActivitySchedule, and a labelled blank box when both are -1.
			if(Game.Student_Schedule[Talker2ID][Game.currentTimeSlot] != -1) 					
				DrawIcon(g, Activities, xPos, CurrentActYPos, Game.Student_Schedule[Talker2ID][Game.currentTimeSlot], (byte)1);
			else if(ActivitySchedule != null && ActivitySchedule[Game.currentTimeSlot] != -1)
				DrawIcon(g, CharacterIcons, xPos, CurrentActYPos, ActivitySchedule[Game.currentTimeSlot], (byte)0);
			//if the activity is unknown
			else
			{								
				int _w;
				g.setColor(0xffffff); 
				g.fillRect(xPos, CurrentActYPos, 33, 33);
				g.setColor(0x000000);
				g.drawRect(xPos, CurrentActYPos, 33, 33);
				// The label is centred in the 33-pixel square: x = (33 - w) / 2 using a shift.
				// text_offset lifts it and is forced to 0 unless size116 is set.
				_w = TextWidth(FreeStr.toLowerCase().toCharArray(),0,FreeStr.length());
				drawText(FreeStr.toLowerCase().toCharArray() , 0 , FreeStr.length(), xPos + ((33 - _w) >> 1), CurrentActYPos + ((33 - FreeStr_height) >> 1) - text_offset, true);
			}
			
			drawText(CurrentlyStr.toLowerCase().toCharArray() , 0 , CurrentlyStr.length(), CurrentActXPos - TextWidth(CurrentlyStr.toLowerCase().toCharArray(),0,CurrentlyStr.length()) - 1 + (0), CurrentActYPos + 16 - 4 - text_offset, true);
		}
		
		//DRAW AM CAPTION
		drawText(amStr.toLowerCase().toCharArray(), 0, amStr.length() , AmTxtXPos , AmTxtYPos + 1, true);
		
		//DRAW PM CAPTION
		drawText(pmStr.toLowerCase().toCharArray(), 0, pmStr.length() , AmTxtXPos, AmTxtYPos + 33 + 2 + 1 , true);		

		
		
//*** DRAW THE SCHEDULE SQUARES AM
		int x_pos;
		int x_str;
		int y_pos;
		String str;

		x_pos = ScheduleSquaresXPos;
		for (int i = 0; i < 3; i++)
		{			
			if(!size116)
			{
				g.setColor(0x7f5b7f);
				g.fillRect(x_pos + schedShadowSize, ScheduleSquaresYPos + schedShadowSize, 33, 33);
			}
			//if the activity is related to the current student
			if(ActivitySchedule != null && ActivitySchedule[i] != -1 && ActivitySchedule[i] != Talker2ID && Game.Student_Schedule[Talker2ID][i] != -1)
			{
				if(ShowStudent)
					DrawIcon(g, CharacterIcons, x_pos, ScheduleSquaresYPos, ActivitySchedule[i], (byte)0);
				else
					DrawIcon(g, Activities, x_pos, ScheduleSquaresYPos, Game.Student_Schedule[Talker2ID][i], (byte)1);
			}
			else if(ActivitySchedule != null && ActivitySchedule[i] != -1 && ActivitySchedule[i] != Talker2ID)
				DrawIcon(g, CharacterIcons, x_pos, ScheduleSquaresYPos, ActivitySchedule[i], (byte)0);
			else if(Game.Student_Schedule[Talker2ID][i] == -1 || (Game.m_state == 39 && CurrentSubItem == i && !ShowChangedSlot))
			{
				g.setColor(0xff99ff);
				g.fillRect(x_pos, ScheduleSquaresYPos, 33, 33);
				g.setColor(0x000000);
				g.drawRect(x_pos, ScheduleSquaresYPos, 32, 32);
				// Morning slots 0..2 are labelled 9h, 10h, 11h.
				str = new String(9 + i + "h");				
				
				x_str = x_pos + ((33 - TextWidth(str.toCharArray(), 0, str.length())) >> 1);
				y_pos = ScheduleSquaresYPos + 1 + ((33 - TextHeight(str.toCharArray(), 0, str.length(), true)) >> 1);
					
				drawText(str.toCharArray(), 0, str.length(), x_str , y_pos, true);
			}
			else
				DrawIcon(g, Activities, x_pos, ScheduleSquaresYPos, Game.Student_Schedule[Talker2ID][i], (byte)1);
			
			//If the activity is selected in the customisation screen
			if(CurrentSubItem == i && Game.m_state == 20)
			{
				g.setColor(0xe40038);
				g.drawRect(x_pos, ScheduleSquaresYPos, 32, 32);
				g.drawRect(x_pos - 1, ScheduleSquaresYPos - 1, 34, 34);
			}
			x_pos += 33 + h_space_between_boxes;
		}		
//*** DRAW THE SCHEDULE SQUARES PM 
		x_pos = ScheduleSquaresXPos;
		for (int i = 0; i < 3; i++)
		{
			if(!size116)
			{
				g.setColor(0x7f5b7f);
				g.fillRect(x_pos + schedShadowSize, ScheduleSquaresYPos + 33 + v_space_between_boxes + schedShadowSize, 33, 33);
			}
			//If the activity is related to the current student
			if(ActivitySchedule != null && ActivitySchedule[i+3] != -1 &&ActivitySchedule[i+3] != Talker2ID && Game.Student_Schedule[Talker2ID][i+3] != -1)
			{
				if(ShowStudent)
					DrawIcon(g, CharacterIcons, x_pos, ScheduleSquaresYPos + 33 + v_space_between_boxes, ActivitySchedule[i+3], (byte)0);
				else
					DrawIcon(g, Activities, x_pos, ScheduleSquaresYPos + 33 + v_space_between_boxes, Game.Student_Schedule[Talker2ID][i+3], (byte)1);
			}
			//If the activity is related to the others student
			else if(ActivitySchedule != null && ActivitySchedule[i+3] != -1 && ActivitySchedule[i+3] != Talker2ID)
				DrawIcon(g, CharacterIcons, x_pos, ScheduleSquaresYPos + 33 + v_space_between_boxes, ActivitySchedule[i+3], (byte)0);
			else if(Game.Student_Schedule[Talker2ID][i+3] == -1 || (Game.m_state == 39 && CurrentSubItem == i + 3 && !ShowChangedSlot))
			{
				g.setColor(0xff99ff);
				g.fillRect(x_pos, ScheduleSquaresYPos + 33 + v_space_between_boxes, 33, 33);
				g.setColor(0x000000);
				g.drawRect(x_pos, ScheduleSquaresYPos + 33 + v_space_between_boxes, 32, 32);
				
				// Afternoon labels use 12-hour form: i = 0 gives 12h, i = 1 gives 13 - 12 = 1h, i
				// = 2 gives 2h.
				int ampmIndex = i + 12;
				if (ampmIndex > 12)
					ampmIndex -= 12 ;
				
				str = new String(ampmIndex + "h");
				
				x_str = x_pos + ((33 - TextWidth(str.toCharArray(), 0, str.length())) >> 1);
				y_pos = v_space_between_boxes + ScheduleSquaresYPos + 33 + ((33 - TextHeight(str.toCharArray(), 0, str.length(), true)) >> 1);
					
				drawText(str.toCharArray(), 0, str.length(), x_str , y_pos, true);							
			}
			else
				DrawIcon(g, Activities, x_pos, ScheduleSquaresYPos + 33 + v_space_between_boxes, Game.Student_Schedule[Talker2ID][i+3], (byte)1);
			
			//If the activity is selected in the customisation screen
			if(CurrentSubItem == i + 3 && Game.m_state == 20)
			{
				g.setColor(0xe40038);
				g.drawRect(x_pos, ScheduleSquaresYPos + 33 + v_space_between_boxes, 32, 32);
				g.drawRect(x_pos - 1, ScheduleSquaresYPos + 33 + v_space_between_boxes - 1, 34, 34);
			}
			x_pos += 33 + h_space_between_boxes;
		}		
	}
	
	
	
	public static void fillRoundRect(int x, int y, int w, int h, int degree)
	{
		Graphics g = KGraphics.getGraphics();
		// Clamps the corner radius to half the height plus 3 so the two cross rectangles keep a
		// usable size; w is not checked against it.
		if(degree > (h >> 1) + 3)
			degree = (h >> 1) + 3; 

		// Two overlapping rectangles make a cross shape; FillArcs then fills the four corner gaps.
		g.fillRect(x + degree, y, w - (degree << 1), h);
		g.fillRect(x, y + degree, w , h - (degree << 1));
		
		FillArcs(degree, x + degree - 1, y + degree - 1, x + w - degree , y + h - degree);
	}
	
	private static void FillArcs(int radius, int left, int top, int right, int bottom)
	{
		Graphics g = KGraphics.getGraphics();
		
		// Integer circle scan: for each column xx, yy shrinks until xx² + yy² fits within radius²,
		// giving each corner column's height. yy never grows back, so the loop stays linear in
		// radius.
		int radius2 = radius * radius;
		int xx = 0 ; 
		int yy = radius - 1;
		for(xx = 0; xx < radius ; xx++)
			{	
			int xx2 = xx*xx ;
			while( ((xx2 + (yy*yy))) > radius2)
				yy--;
				g.drawLine(right + xx , top, right + xx , top - yy);
				g.drawLine(right + xx , bottom, right + xx , bottom + yy);
				g.drawLine(left - xx , bottom, left - xx , bottom + yy);
				g.drawLine(left - xx , top, left - xx , top - yy);
		}		
	}

	private void DrawCredits()
	{
		Graphics g = KGraphics.getGraphics();
		// Borders, background, version and frame are drawn only on the first frame. Later frames
		// repaint just the inner box, and CreditsFirstDraw is set at the end.
		if(!CreditsFirstDraw)
		{
			// DRAW THE ANIMATED BG
			g.setClip(5, 5, KCanvas.m_width - 10 , KCanvas.m_height - 10 - 30);
			DrawBackgroundSquareAnim();
			
			g.setClip(0, 0, KCanvas.m_width , KCanvas.m_height);
			
			// DRAW PHONE BORDERS
			for(int j = 0 ; j < 5 ; j++)
			{				
				g.setColor(MAIN_MENU_BORDERS[j]);
				g.drawRect(j, j, KCanvas.m_width - (j << 1) -1, KCanvas.m_height - (j << 1) - 1 - 30);
			}

			//Draw version text
			if(Game.m_state != 111)
				drawText(Game.version, 0, Game.version.length, KCanvas.m_width - 5 - Game.versionTxtWidth - 1, 6, true);
			
			//Draw the frame of the credits box
			g.setColor(0);
			g.drawRect(CreditsBoxX + 1, CreditsBoxY + 1, CreditsBoxW, CreditsBoxH);
			g.setColor(0x6632cb);
			g.drawRect(CreditsBoxX, CreditsBoxY, CreditsBoxW, CreditsBoxH);
		}
		g.setColor(0xd0e9ff); 
		g.fillRect(CreditsBoxX + 1, CreditsBoxY + 1, CreditsBoxW - 1, CreditsBoxH - 1);
		
		g.setClip(CreditsBoxX, CreditsBoxY, CreditsBoxW, CreditsBoxH);
		int _y = CreditsBoxY + 2;		
		for(int i = CreditsScrollData ; i < CreditsStr.length ; i++)
		{
			char[] tab = CreditsStr[i].toCharArray();
			int _x = CreditsBoxX + 3 + ((CreditsBoxW - 4 - 3 - 1 - TextWidth(tab, 0, tab.length)) >> 1);
			drawText(tab, 0, tab.length , _x , _y, false);
			// Lines with no text height advance only 4 pixels, so blank lines make short gaps.
			_y += TextHeight(tab, 0, tab.length, true) > 0 ? Game.fontBlackSmall.m_height : 4;
			// Once the next line would pass the box bottom, the visible count is recorded for the
			// scroll arrows and the loop stops.
			if(_y > CreditsBoxY + CreditsBoxH - 2)
			{
				CreditsNbLineShown = i - CreditsScrollData;
				break;
			}
		}
		
		{
			char[] _ch = CreditsStr[0].toCharArray();
			// Estimates the total height from the first line's height. When everything fits, all
			// lines count as shown, so the lower arrow is hidden.
			if(CreditsStr.length* TextHeight(_ch, 0, _ch.length, true) < CreditsBoxH)
			{
				CreditsNbLineShown = CreditsStr.length;
				if(Game.isStaticGMG() && Game.isTelefonicaActive())
					Game.setIndicatorCenter((byte)0);
			}
		}
	
		// DRAW TRIANGLES TO INDICATE A SCROLL OF THE CREDITS
		g.setClip(0,0,KCanvas.m_width,KCanvas.m_height);
		if (m_instance.CreditsScrollData > 0)
			drawTriangle(g , CreditsBoxX + CreditsBoxW - 6 - 1, CreditsBoxY + 3 + 1, 6, 3, 0xff0000 , 0x0, (byte)4);
		
		// The lower arrow appears only while lines remain below the visible window.
		if (CreditsScrollData + CreditsNbLineShown < CreditsStr.length)
			drawTriangle(g , CreditsBoxX + CreditsBoxW - 6 - 1, CreditsBoxY + CreditsBoxH - 3 - 1, 6, 3, 0xff0000, 0x0, (byte)5);
		
		CreditsFirstDraw = true;
		
	}
	
	//---------------------
	// LOADING MULTIPLES
	//---------------------
	public final boolean SplitString(String param, int width)
	{
		// Resumable loader: the first call (substate 0) counts lines and allocates CreditsStr, and
		// each later call splits up to 10 more lines so loading can advance between frames.
		if(Game.m_substate_load == 0)
		{
			splitStringMaxLine = getNumLinesByText(param.toCharArray(), width, 0, 0, 0);
			if (splitStringMaxLine == 0)
				return true; // if the string is empty
	
			CreditsStr = new String[splitStringMaxLine];
			splitStringSegment = 10 ;
			charCpt = 0;
			splitStringActiveIndex = 0;
			Game.m_substate_load++;
		}
		//when coming back
		while (charCpt < splitStringMaxLine && charCpt < splitStringSegment)
		{
			int index;
			// When NextLine finds no further break, the slice ends at length - 1, so the string's
			// last character is not copied into the final line.
			if ((index = NextLine(param.toCharArray(), splitStringActiveIndex, width, true)) == -1)
				index = param.length() - 1;
			CreditsStr[charCpt++] = param.substring(splitStringActiveIndex, index);
			splitStringActiveIndex = index;
		}
		Game.LoadingAdvance(true);
		// True only once every counted line has been stored; otherwise the segment limit grows so
		// the next call continues from charCpt.
		if (charCpt == splitStringMaxLine)
			return true;
		splitStringSegment += 10; //split 10 more lines on the next call
		return false;
	}
	
	//---------------------
	// LOAD CAMPUS MAP
	//---------------------
	public final boolean initCampusMap() 
	{
		// One resource step per call, driven by Game.m_substate_load. Only case 5 returns true and
		// skips LoadingAdvance; the other steps leave it to advance the substate.
		switch(Game.m_substate_load)
		{
		case 1:
			if(areaLoaded)
				releaseArea();		
			break;
		case 2:
			if(MenuItems != null)
				MenuItems = KResource.releaseRes(MenuItems.ro_hHandle);
			break;
		case 3:
			if(campusMap == null)
				campusMap = KResource.load((short)17409, 1);
			break;
		case 4:
			if(selectCircle == null)
				selectCircle = KResource.load((short)17410, 1);
			break;
		case 5:
			if(CharacterIcons == null)
				CharacterIcons = KResource.load((short)3077, 1);
			
			showIndicator = true;
			return true;		
		}
		
		Game.LoadingAdvance(true);
		return false;
	}
	
	//---------------------
	// MOVE CAMPUS MAP
	//---------------------
	private void moveCampusMap()
	{
		if(KCanvas.m_actionCode == 1)
		{
			// Adding 5 before the modulo keeps the value non-negative when stepping back from
			// index 0: (0 - 1 + 5) % 5 = 4, so the selection wraps to the last of the five areas
			// instead of going to -1.
			itemSelectedIndex = (byte)((--itemSelectedIndex + 5) % 5);
			CurrentSubItem = MAP_AREA_INDEXES[itemSelectedIndex];
			RedrawStates = 1;
		}
		else if (KCanvas.m_actionCode == 6)
		{
			// Forward step wraps the same way: (4 + 1) % 5 = 0. Both branches assume exactly five
			// selectable map areas in MAP_AREA_INDEXES.
			itemSelectedIndex = (byte)(++itemSelectedIndex % 5);
			CurrentSubItem = MAP_AREA_INDEXES[itemSelectedIndex];
			RedrawStates = 1;
		}
		else if(Game.selectKeyPressed())
		{
			if(Game.AreaLocked != -1 && Game.AreaLocked != CurrentSubItem)
				showMessage(Game.getWords(6228).toCharArray(), 3, 3, (byte)-1);
			else
			{
				PrepareTransition((byte)40, (byte)1);
				moveTriangle = false;
				
				if(KSound.s_enabled)
					Game.SoundPlay(5, false);
				
				RedrawStates = 1;
			}
		}

		if(Game.nUnlockedStudent > 0)
		{
			blinkTimer -= KUtils.s_elapsedTime;
			if(blinkTimer <= 0)
			{
				showIndicator = !showIndicator;
				blinkTimer = 1000;
				RedrawStates = 1;				
			}
		}
	}
	
	//---------------------
	// DRAW CAMPUS MAP
	//---------------------
	private void drawCampusMap(Graphics g) 
	{
		int l_posStrX = 0, l_posStrY = 4;
		int l_stringHeight;
		
		int _x = (KCanvas.m_width - ((Image)campusMap.ro_ref).getWidth()) >> 1;
		
		g.setColor(0xB98741);
		g.fillRect(0,0,KCanvas.m_width, KCanvas.m_height);
		
		int _y = 0;
		// A map taller than the screen is aligned to the bottom edge, so its top is cut off, and
		// the area name moves up to y = 2.
		if((l_stringHeight = ((Image)campusMap.ro_ref).getHeight()) > KCanvas.m_height)
		{
			_y = (KCanvas.m_height - l_stringHeight);
			l_posStrY = 2;
		}
		KGraphics.drawImage(campusMap, _x, _y);
		KGraphics.setAnchorMode(Graphics.VCENTER | Graphics.HCENTER);
		// MAP_BUILDINGS_COORD holds (x, y) pairs, so entry i sits at indexes 2i and 2i+1. The
		// anchor is put back to top-left right after, because later drawImage calls expect it.
		KGraphics.drawImage(selectCircle, _x + MAP_BUILDINGS_COORD[itemSelectedIndex<<1], _y + MAP_BUILDINGS_COORD[(itemSelectedIndex<<1) + 1]);
		KGraphics.setAnchorMode(Graphics.TOP | Graphics.LEFT);
		
		l_stringHeight = Game.fontBlackSmall.m_height;
		l_posStrX = (KCanvas.m_width - Game.fontBlackSmall.textWidth(Game.AreaNames[CurrentSubItem], 0, Game.AreaNames[CurrentSubItem].length)) >> 1;
		drawText(Game.AreaNames[CurrentSubItem], 0, Game.AreaNames[CurrentSubItem].length , l_posStrX , l_posStrY, true);
		
		nbStudentsByArea = 0;
		// Sized to the unlocked student count, so the collection loop below relies on at most that
		// many active students matching one area.
		studentsInDorm = new byte[Game.nUnlockedStudent];

		//Collect the students present in the selected area
		for(int i = 0; i < 8; i++)
		{
			// A location of -1 is counted as area 4, so students with no location show up only
			// when area 4 is selected. The current follower is always left out.
			if(Game.Student_IsActive[i] && Game.Follower != i && (Game.Student_GetLocation(i) == CurrentSubItem || (Game.Student_GetLocation(i) == -1 && CurrentSubItem == 4)))
				studentsInDorm[nbStudentsByArea++] = (byte)i;
		}
		
		int iconsSize1 = ((Image)CharacterIcons.ro_ref).getWidth(); 
		int l_width = 6 * iconsSize1 + 10;
				
		_y = l_posStrY + l_stringHeight;
		
		// With fewer than six students the row is exactly as wide as the icons plus 2-pixel gaps,
		// e.g. 3 icons of 16 px give 3*16 + 2*2 = 52. With none, the width is -2 and nothing is
		// drawn.
		if(nbStudentsByArea < 6)
			l_width = nbStudentsByArea * iconsSize1 + (nbStudentsByArea - 1) * 2;
		
		_x = (KCanvas.m_width - l_width) >> 1;
		
		for(int j = 0; j < nbStudentsByArea; j++)
		{
			DrawIcon(g, CharacterIcons, _x, _y, studentsInDorm[j], (byte)0);
			_x += iconsSize1 + 2;
			// After the sixth icon the remaining students start a second row centred on its own
			// width, e.g. 8 students leave 2 icons: 2*16 + 1*2 = 34 with 16 px icons.
			if(j == 5)
			{
				l_width = (nbStudentsByArea - 6) * iconsSize1 + (nbStudentsByArea - 6 - 1) * 2;
				_x = (KCanvas.m_width - l_width) >> 1;
				_y += iconsSize1 + 2;
			}
		}
		
		if(showIndicator || Game.showMessage)
		{
			String text = null; 
			boolean nostudentunlock = Game.nUnlockedStudent <= 0; 
			text = Game.getWords(nostudentunlock || Game.showMessage ? 2443 : 2450);
			
			// The button shows in two cases: some student is unlocked, or none are and a message
			// was requested.
			if((nostudentunlock && Game.showMessage) || !nostudentunlock)
			{
				char[]msg = text.toCharArray();
				int h = TextHeight(msg , 0 , msg.length , true) + 6;
				int w = TextWidth(msg , 0 , msg.length) + 6;
				DrawButton(g , msg , (KCanvas.m_width - w) >> 1 , KCanvas.m_height - h - 2 , w , h , false);
			}
		}
		// XOR clears bit 0 of the redraw bitmap once the map is drawn, leaving other screen parts'
		// bits untouched; callers set RedrawStates = 1 to request another draw.
		RedrawStates ^= 1;
	}
	
	//----------------
	// GO TO CAMPUS MAP
	//----------------
	private void gotoCampusMap() 
	{
		CurrentSubItem = Game.currentLocation;
		// Finds the list position of the current location so the selection circle starts on it. If
		// none matches, itemSelectedIndex keeps its previous value.
		for (byte i = 0; i < MAP_AREA_INDEXES.length; i++) 
		{
			if(Game.currentLocation == MAP_AREA_INDEXES[i])
			{
				itemSelectedIndex = i;
				break;
			}
		}
		studentSelectedIndex = 0;
		PrepareTransition((byte)46, (byte)1);
	}
}
