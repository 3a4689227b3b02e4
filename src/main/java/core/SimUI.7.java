package core;

import constant.Constants;
import dialog2.MMSceneState;

import kernel.KCanvas;
import kernel.KFileBuffer;
import kernel.KGraphics;
import kernel.KMath;
import kernel.KRes;
import kernel.KResource;

public final class SimUI
{
	//<editor-fold defaultstate="collapsed" desc="Variables">
    public KRes CharacterIcons;
    public KRes DifficultyStar;

    public KRes LoveStatusIcons;
    public KRes MenuItems;
    public KRes Activities;
    /**
     * String displayed when Follow Player
     */
    public String SayBye;
    public byte SayByeWidth;
    /**
     * Co-actor displayed
     */
    public byte Talker2ID;
    
    public byte[] NGValues;
    public byte NGAnswer;
    public byte NGPatternPos;
    public byte NGStat;

    public byte CurrentItem;
    public byte prevCurrentItem;
    public byte CurrentSubItem;
    public byte prevStudentDormSelection;

    public boolean ItemActivated;
    public boolean areaLoaded;
    public boolean areaPaused;
    /**
     * True if talking to student
     */
    public boolean ShowStudent = false;
    /**
     * True if students performing activity
     */
    public boolean StudentsPerformingActivity = false;
    public byte[] ActivityStudentId = new byte[3];

    /**
     * Ids of the students who have a crush on the co-actor
     */
    public byte[] StudentsWithCrush;
    /**
     * Number of students with a crush on the co-actor
     */
    public byte nbStudentCrushes;
    /**
     * Gradient background image
     */
    public KRes imgGradient;
    /**
     * Id of current background
     */
    public byte imgGradientId;

    public short RedrawStates;
    public short fullDrawMask;
    /**
     * Reference to active viewport
     */
    private TileViewport vp;

    private short vpW, vpH;
    /**
     * Current Area width
     */
    private short areaW;
    /**
     * Current Area height
     */
    private short areaH;

    private KRes mapRes;

    public final byte[][] AreaItems =
    {
        {0, 0, 0, 5},
        {0, 0, 0, 5},
        {0, 0, 0, 5},
        {0, 0, 0, 5},
        {1, 2, 4, 3,
         5}
    };
    public final static int[][] AreaItemDescriptions =
    {
        {2703, 2707, 2711, 5745},
        {2715, 2719, 2723, 5745},
        {2727, 2731, 2735, 5745},
        {2742, 2748, 2752, 5745},
        {5723, 5731, 5741, 5735, 5745},
        {5758, 5764, 5768, 5774}
    };

    public short[] ActionBarItemXPos;
    public boolean[] ActionBarItemEnabled;
    public byte[] ActionBarItemWidth;
    public String[] ActionBarItemStr;
    public byte[] ActionBarItemStrXOffset;
    public short ItemDescriptorWidth;
    public long FrameCpt, Time, IconFrameCpt, SayByeFrameCpt, PDAAlertFrameCpt, PDAAlertTime;

    public final static int[] DIALOG_BG_COLORS_START =
    {
        0xA69D35, 0x29363B, 0x67004C, 0x7CAF6E, 0xAC489F, 0x202947
    };
    public final static int[] DIALOG_BG_COLORS =
    {
        0xFEFF99, 0x8FBFCD, 0xCC0098, 0xCDFFCC, 0xD591F6, 0x627FE7
    };

    public String DatingStr, PartnerStr;
    public String CrushStr, CrusheeStr, HasACrushStr, NoOneCrushStr;
    private short[] areaActivitiesData, areaDecorationsData;
    private short areaYOffset;

    //</editor-fold>
  
    //<editor-fold defaultstate="collapsed" desc="Area initialization">
    /**
     * Function which is called every time when loading an area to read data from
     * its resource. Return true for loading done, false if still in progress.
     */
    public final boolean areaInit()
    {
        // Loading runs one step per call, selected by Game.m_substate_load. A step that breaks
        // advances the loader and returns false, so the caller must keep calling until true comes
        // back. Steps depend on earlier ones: the viewport needs mapRes, and positions need the
        // loaded actors.
        switch (Game.m_substate_load)
        {
            case 1:
            ShowStudent = false;

            FrameCpt = 0;
            SayByeFrameCpt = IconFrameCpt = 0;
            PDAAlertFrameCpt = 0;
            Time = System.currentTimeMillis();
            PDAAlertTime = Time;

            // Rebuild the background gradient when the location changed
            if (imgGradientId != Game.currentLocation)
            {
                // The gradient is cached by location id and rebuilt only when the id differs. Its
                // height follows KCanvas.m_height, and its colours come from the two parallel
                // colour tables indexed by location.
                imgGradient = KResource.addUserResource(
                    KGraphics.createGradient(KCanvas.m_height,
                    DIALOG_BG_COLORS_START[Game.currentLocation],
                    DIALOG_BG_COLORS[Game.currentLocation], true));

                imgGradientId = Game.currentLocation;
            }

            // check if init Builing
            if (Game.currentLocation > 4)
            {
                ItemActivated = false;
                Game.setIndicatorLeft((byte)4);
                Game.setIndicatorCenter((byte)6);
                return true;
            }
            break;

            case 2:
            // Current Item
            if (prevCurrentItem != -1)
            {
                CurrentItem = prevCurrentItem;
            }
            else
            {
                CurrentItem = 0;
            }
            
            break;
        
            case 3:
            // Init & Load Resources
            if (SayBye == null && Game.Follower != -1)
            {
                SayBye = Game.getWords(2457);
                // The width is measured on the lower-case text and stored in a byte with 8 pixels
                // of padding, so text wider than about 119 pixels would wrap.
                SayByeWidth = (byte)TextWidth(SayBye.toLowerCase().toCharArray(), 0, SayBye.length());
                SayByeWidth += 8;
            }

            if (Activities == null && Game.currentLocation != 4)
            {
                Activities = KResource.load((short)19461, 1);
            }

            if (Game.currentLocation == 4 && MenuItems == null)
            {
                MenuItems = KResource.load((short)3076, 1);
            }
            break;

            case 4:
            if (CharacterIcons == null)
            {
                CharacterIcons = KResource.load((short)3077, 1);
            }

            if (DifficultyStar == null && Game.currentLocation != 4)
            {
                DifficultyStar = KResource.load((short)3075, 1);
            }

            break;

            case 5:
            // Init Action Bar
            if (Game.currentLocation == 4)
            {
                ActionBarItemXPos = new short[6];
                ActionBarItemWidth = new byte[6];
                ActionBarItemXPos[0] = 3;
                ActionBarItemWidth[0] = 33;
                ActionBarItemWidth[5] = 21;
                // The last slot is narrower and right-aligned with a 2 pixel margin. For a 240
                // pixel wide canvas, X[5] = 240 - 21 - 3 - 2 = 214.
                ActionBarItemXPos[5] = (short)(((int)(KCanvas.m_width) - ActionBarItemWidth[5] - ActionBarItemXPos[0] ) - 2);
                ActionBarItemEnabled = new boolean[6];

                for (int i = 0; i < 6; i++)
                {
                    ActionBarItemEnabled[i] = true;
                }

                // Slots 3 and 4 stay visible but follow the unlock flags; every other slot starts
                // enabled.
                ActionBarItemEnabled[3] = Game.DesiresUnlocked;
                ActionBarItemEnabled[4] = Game.LoveStatusUnlocked;

                for (int i = 1; i < 5; i++)
                {
                    // The four middle slots share the space left after five 33 pixel slots (165).
                    // With X[5] = 214 the spacing is 33 + (214 - 165) / 5 = 42, so slots 1 to 4
                    // land at 45, 87, 129 and 171.
                    ActionBarItemXPos[i] = (short)(ActionBarItemXPos[0] + i * (33 + ((int)(ActionBarItemXPos[5]) - 165) / 5));
                    ActionBarItemWidth[i] = 33;
                }
            }
            // Init Action Bar
            else
            {
                ActionBarItemXPos = new short[5];
                ActionBarItemWidth = new byte[5];
                ActionBarItemXPos[0] = 3;
                ActionBarItemWidth[0] = 33;
                ActionBarItemEnabled = new boolean[5];

                for (int i = 0; i < 5; i++)
                {
                    ActionBarItemEnabled[i] = true;
                }

                ActionBarItemWidth[4] = 21;
                ActionBarItemXPos[4] = (short)(((int)(KCanvas.m_width) - ActionBarItemWidth[4] - ActionBarItemXPos[0] ) - 2);

                for (int i = 1; i < 4; i++)
                {
                    // Addition binds tighter than the shift, so this computes (X[0] + 33) << 1 =
                    // 72. With X[4] = 214 the gap is (214 - 72 - 99) >> 2 = 10, and slots 1 to 3
                    // land at 36 + 43 * i: 79, 122 and 165.
                    ActionBarItemXPos[i] = (short)(ActionBarItemXPos[0] + 33 + (i * (33 + (((int)(ActionBarItemXPos[4]) - ((int)(ActionBarItemXPos[0]) + 33 << 1) - 99) >> 2))));
                    ActionBarItemWidth[i] = 33;
                }
            }
            break;

            case 6:
            // Init items description
            ActionBarItemStr = new String[AreaItemDescriptions[Game.currentLocation].length];
            ActionBarItemStrXOffset = new byte[AreaItemDescriptions[Game.currentLocation].length];

            for (int i = 0; i < ActionBarItemStr.length; i++)
            {
                ActionBarItemStr[i] = Game.getWords(AreaItemDescriptions[Game.currentLocation][i]);
                ActionBarItemStrXOffset[i] = (byte)TextWidth(ActionBarItemStr[i].toLowerCase().toCharArray(), 0, ActionBarItemStr[i].length());
                
                if (AreaItems[Game.currentLocation][i] == 0)
                {
                    // Slots whose AreaItems entry is 0 are measured 60 pixels wider, which moves
                    // their centred label 30 pixels further left.
                    ActionBarItemStrXOffset[i] = (byte)(ActionBarItemStrXOffset[i] + 60);
                }

                // The label is centred in ItemDescriptorWidth, so that width must be set before
                // this step. The result is cast to a byte and wraps outside -128..127.
                ActionBarItemStrXOffset[i] = (byte)((ItemDescriptorWidth >> 1) - (ActionBarItemStrXOffset[i] >> 1));
            }

            

            break;

            case 7:
            // Calculate students (if any) program activity in current slot
            StudentsPerformingActivity = false;

            for (int i = 0; i < 3; i++)
            {
                ActivityStudentId[i] = -1;
            }

            if (Game.currentLocation != 4)
            {
                for (int i = 0; i < 8; i++)
                {
                    // A schedule entry encodes a location and a station: value / 3 is the location
                    // and value % 3 is the station index. -1 means no activity, and students in
                    // state 2 are left out.
                    if (Game.Student_Schedule[i][Game.currentTimeSlot] != -1 &&
                        Game.Student_Schedule[i][Game.currentTimeSlot] / 3 == Game.currentLocation &&
                        Game.Student_State[i] != 2)
                    {
                        // If two students share a station, the one with the higher index wins.
                        ActivityStudentId[Game.Student_Schedule[i][Game.currentTimeSlot] % 3] = (byte)i;
                        StudentsPerformingActivity = true;
                    }
                }
            }
            
            ItemActivated = false;
            // The indicators are left alone while a message is on screen.
            if (!Game.showMessage)
            {
                Game.setIndicatorLeft((byte)4);
                Game.setIndicatorCenter((byte)6);
            }
            break;

            case 8:
            mapRes = KResource.load(Constants.MAP_LUT[Game.currentLocation], 7);
            break;

            case 9:
            // The viewport is built from the map file. vpW and vpH give the full map size in
            // pixels: columns or rows times the tile size.
            vp = TileViewport.loadViewport((KFileBuffer)mapRes.ro_ref, areaW, areaH);

            vpW = (short)(vp.m_map_cols * vp.m_tileW);
            vpH = (short)(vp.m_map_rows * vp.m_tileH);

            // The map resource is released once the viewport holds its data, and the field takes
            // the value returned by the release call.
            mapRes = KResource.releaseRes(mapRes.ro_hHandle);
            break;
        
            case 10: //load decorations and activity stations
            switch(Game.currentLocation)
            {
                case 0:
                    // Decorations use four shorts per record. Activity stations use five shorts
                    // per record, and the last record holds the default position used when leaving
                    // or entering the area.
                    areaDecorationsData = new short[]
                    {
                        6, -1, 117, 192,
                        0, 1, 237, 152,
                        7, -1, 257, 200,
                        5, -1, 34, 211,
                        5, -1, 278, 140,
                        5, -1, 334, 160,
                        3, -1, 227, 115,
                        2, -1, 321, 204
                    };
                    
                    areaActivitiesData = new short[]
                    {
                        0, -1, -1, -1, 0,
                        0, -1, -1, -1, 0,
                        0, -1, -1, -1, 0,
                        -1, 81, 266, -1, 0
                    };
                    break;
                
                case 1:
                    areaDecorationsData = new short[]
                    {
                        -2, -1, -1, -1,
                        0, 1, 230, 170,
                        4, 5, 323, 265,
                        2, -1, 75, 249,
                        8, -1, 164, 185,
                        7, -1, 357, 110,
                        3, -1, 121, 238,
                        3, -1, 129, 242,
                        3, -1, 137, 246,
                        3, -1, 145, 250
                    };

                    areaActivitiesData = new short[]
                    {
                        -2, 95, 228, -1, 0,
                        0, -1, -1, -1, 0,
                        0, -1, -1, -1, 0,
                        -1, 98, 314, -1, 0
                    };

                    break;
                    
                case 2:
                    areaDecorationsData = new short[]
                    {
                        0, 1, 118, 214,
                        7, 8, 322, 230,
                        -2, -1, -1, -1,
                        2, -1, 25, 202,
                        2, -1, 225, 300,
                        2, -1, 342, 160,
                        3, -1, 138, 171,
                        3, -1, 192, 194,
                        3, -1, 262, 260,
                        3, -1, 285, 276,
                        5, -1, 137, 116,
                        4, -1, 302, 115,
                        4, -1, 422, 195,
                    };
                    
                    areaActivitiesData = new short[]
                    {
                        0, -1, -1, -1, 0,
                        0, -1, -1, -1, 0,
                        -2, 222, 118, -1, 0,
                        -1, 116, 274, -1, 0
                    };
                    break;
                    
                case 3:
                    areaDecorationsData = new short[]
                    {
                        -2, -1, -1, -1,
                        5, 6, 107, 173,
                        7, -1, 260, 167,
                        1, -1, 16, 130,
                        1, -1, 95, 90,
                        3, -1, 52, 106,
                        3, -1, 132, 64,
                        2, -1, 338, 137,
                        4, -1, 435, 182,
                        10, -1, 34, 182,
                        10, -1, 448, 262,
                        10, -1, 325, 208,
                        9, -1, 400, 242,
                        0, -1, 120, 225,
                        0, -1, 149, 138,
                        0, -1, 292, 192,
                        
                    };
                    
                    areaActivitiesData = new short[]
                    {
                        -2, 316, 310, -1, 0,
                        0, -1, -1, -1, 0,
                        0, -1, -1, -1, 0,
                        -1, 454, 306, -1, 0
                    };
                    break;
                    
                case 4:
                    areaDecorationsData = new short[]
                    {
                        0, -1, 227, 155,
                        0, -1, 273, 179,
                        1, -1, 163, 154,
                        1, -1, 120, 178,
                        2, -1, 159, 110,
                        2, -1, 195, 154,
                        3, -1, 227, 257
                    };

                    areaActivitiesData = new short[]
                    {
                        0, -1, -1, -1, -1,
                        1, -1, -1, -1, -1,
                        0, -1, -1, -1, -1,
                        1, -1, -1, -1, -1,
                        0, -1, -1, -1, -1,
                        1, -1, -1, -1, -1,
                        0, -1, -1, -1, -1,
                        1, -1, -1, -1, -1,
                        -1, 200, 160, -1, -1
                    };
                    break;
                    
                default:
                // A location without a layout ends this call the same way a normal step does.
                Game.LoadingAdvance(true);
                return false;
                
                
            }

            break;
            
            case 11:
            // Load Area Students/Actors
            LoadAreaActors();
            break;

            case 12:
            // Activity Positions
            InitActivityPositions();
            break;

            // States 52 and 56 skip the actor update and the camera placement, but the area is
            // still marked loaded.
            case 13:
            // Update Actors (once to initialize)
            if (Game.m_state != 52 && Game.m_state != 56)
            {
                UpdateActors();
            }

            break;

            case 14:
            // Move Camera/Actor at Current Activity Station
            if (Game.m_state != 52 && Game.m_state != 56)
            {
                if (Game.currentLocation == 4)
                {
                    // In location 4 a pending dorm selection opens state 47 instead of moving the
                    // camera, but only when goals are not complete and a student is in the dorm.
                    if (prevStudentDormSelection != -1 && !Game.CheckForCompleteGoals() && Game.IsStudentInDorm())
                    {
                        Game.SetState((byte)47);
                    }
                    else
                    {
                        // The last record index is (length - 1) / 5. For location 4, with nine
                        // records, this gives index 8.
                        MoveToActivityIndex((areaActivitiesData.length - 1) / 5, false);
                    }
                }
                else
                {
                    MoveToActivityIndex(CurrentItem, false);
                }

                // The remembered item is used once. Clearing it makes the next load start at item
                // 0 unless something sets it again.
                prevCurrentItem = -1;
                areaYOffset = 0;
                // A mask of 31 sets the low five bits, forcing a full redraw.
                fullDrawMask = 31;
                RedrawStates = 31;
            }

            areaPaused = false;
            areaLoaded = true;
            return true;

            default:
            Game.LoadingAdvance(true);
            return false;
        }

        Game.LoadingAdvance(true);
        return false;
    }
    
    /**
     * The caller must have allocated NGValues with at least three entries. Slot 0 first holds the
     * student's real stat, which is the value in the upper 16 bits cut down to a byte. Slots 1 and
     * 2 hold random decoys.
     */
    private void FillNanogameArray(byte studentId)
    {
        NGStat = (byte)MMSceneState.mm_variable[5];
        NGValues[0] = (byte)(Game.Student_Stats[studentId][NGStat] >> 16);

        do 
        {
            NGValues[1] = (byte)KMath.getRandom(0, 100);
        } while (NGValues[1] == NGValues[0]);

        // Both retry loops keep the three values distinct, so the answer is never ambiguous.
        do 
        {
            NGValues[2] = (byte)KMath.getRandom(0, 100);
        } while (NGValues[2] == NGValues[0] || NGValues[2] == NGValues[1]);

        // The answer slot cycles through the 12-entry pattern. The position is wrapped after each
        // use.
        NGAnswer = Game.NanogamePattern[NGPatternPos++];
        NGPatternPos %= 12;

        // Move the real value to the slot of the expected answer
        if (NGAnswer != 0)
        {
            // The real value is swapped into the slot named by NGAnswer, and the displaced decoy
            // moves to slot 0.
            NGValues[0] = NGValues[NGAnswer];
            NGValues[NGAnswer] = (byte)(Game.Student_Stats[studentId][NGStat] >> 16);
        }
    }

    /**
     * This fills the texts for the co-actor's love status page and lists which students have a
     * crush on them.
     */
    private void LoadLoveStatus()
    {
        ItemActivated = true;
        DatingStr = Game.getWords(889);
        PartnerStr = (Game.Student_CoupleIdx[Talker2ID] == -1 ? Game.getWords(894) :
            Game.getWords(Game.Student_Names[Game.Student_CoupleIdx[Talker2ID]]));
        
        CrushStr = Game.getWords(904);
        CrusheeStr = (Game.Student_CrushIdx[Talker2ID] == -1 ? Game.getWords(909) :
            Game.getWords(Game.Student_Names[Game.Student_CrushIdx[Talker2ID]]));
        HasACrushStr = Game.getWords(914);
        HasACrushStr = processText(HasACrushStr.toCharArray(), Talker2ID);

        if (StudentsWithCrush == null)
        {
            StudentsWithCrush = new byte[4];
        }
        
        // Only one group of four ids is scanned: ids 0 to 3 when the co-actor is male, ids 4 to 7
        // otherwise.
        byte IdOffset = (Game.Student_IsMale(Talker2ID) ? (byte)0 : (byte)4);

        nbStudentCrushes = 0;

        for (byte i = 0; i < 4; i++)
        {
            StudentsWithCrush[i] = -1;

            // Matches are packed at the front of the array, and unused entries stay -1. The write
            // index never passes i, so clearing entry i first does not overwrite an earlier match.
            if (Game.Student_CrushIdx[i + IdOffset] == Talker2ID)
            {
                StudentsWithCrush[nbStudentCrushes++] = (byte)(i + IdOffset);
            }
        }

        if (StudentsWithCrush[0] == -1)
        {
            // NoOneCrushStr is only refreshed when nobody has a crush, so otherwise it keeps its
            // old value.
            NoOneCrushStr = Game.getWords(926);
        }

        LoveStatusIcons = KResource.load((short)16386, 1);
        CurrentSubItem = 0;

        if (StudentsWithCrush[0] == -1)
        {
            NoOneCrushStr.toCharArray();
            NoOneCrushStr.length();
        }

        RedrawStates = 31;
    }
    //</editor-fold>
}
