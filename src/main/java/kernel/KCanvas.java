/*
 * Runs the game on a full-screen canvas. The constructor sizes a play area at most 240 pixels
 * wide, with a 60-pixel touch key strip below it. run() advances the game in fixed UNIT_TIMER
 * steps through Game.Move and repaints after each batch of steps. paint() draws Game.Frame and the
 * key strip into an offscreen image, or shows a portrait-only notice while the screen is wider
 * than 240. Key and pointer events write the shared static fields m_actionCode and m_keyPressed
 * for game code to read, and taps on the strip are routed through keyPressed. Visibility changes
 * pause and resume sound through GameRunning and set s_interrupted.
 */
package kernel;

import core.Game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class KCanvas extends Canvas implements Runnable {
    public static int m_width;
    public static int m_height;
    /**
     * When true, run() skips its own repaint, and key presses and releases request repaints
     * instead.
     */
    public static boolean s_repaint_onkeypress = false;
    public static boolean s_threadIsRunning = true;
    /**
     * Step length added to lastTime for each Game.Move, in the units of System.currentTimeMillis;
     * the constructor sets it to 60.
     */
    public static int UNIT_TIMER;
    /**
     * Created on the first portrait paint at m_width by m_height plus 60 rows for the key strip,
     * and kept at that size afterwards.
     */
    private Image m_offscreen_image;
    private Graphics m_offscreen_graphics;
    private static KRes keys_img1 = null;
    private static KRes keys_img2 = null;
    /**
     * Picks the strip layout: true uses the six-column keys_1_pos_x grid of digit keys, false the
     * four-column keys_2_pos_x grid; tapping the bottom-right cell of either grid flips it.
     */
    private static boolean swap_keys = false;
    /**
     * Right edges of the first five columns in pixels; a tap at or past the last edge hits the
     * sixth column.
     */
    private int[] keys_1_pos_x = {39, 79, 119, 159, 199};
    /**
     * Offset below m_height that splits the strip into a top row and a bottom row.
     */
    private int keys_pos_y = 29;
    private int[] keys_2_pos_x = {59, 119, 179};
    /**
     * True while the screen is wider than 240; flipChanged is true only on the paint where this
     * value changed.
     */
    public static boolean s_flipped = false;
    public static boolean flipChanged = false;
    /**
     * Set when the canvas is built on a wide screen, so the first portrait paint replaces the
     * capped sizes with real ones.
     */
    public static boolean startedInHorizontal = false;
    private static final String[] landscapeMessage= {
        "The game is designed only for portrait screen mode.",
        "Please switch the display to portrait mode."
    };
    private static Font landscapeFont=Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Action from the latest key press; run() clears it after every Game.Move, so a press acts for
     * one step.
     */
    public static int  m_actionCode;
    /**
     * Bit value of the held key, e.g. 2 left, 4 right, 8 up, 16 down, 64 fire; '*' stores 32768
     * cast to short, which is -32768.
     */
    public static short m_keyPressed = 0;
    public static boolean s_gameIsRunning = false;
    /**
     * Set on hide, on a stall over 4000, or on return to portrait; nothing in this class clears
     * it.
     */
    public static boolean s_interrupted = false;
    public static boolean s_sound_was_enable = false;
    public KCanvas() {
        setFullScreenMode(true);
        UNIT_TIMER = 60;
        s_repaint_onkeypress = false;
        m_width = getWidth();
        m_height = getHeight();
        // On a wide screen the width is capped to 240, while the height still comes from
        // getHeight.
        if(getWidth()>240){
        startedInHorizontal = true;
        m_width = 240;
        }
        // Reserves 60 rows at the bottom for the key strip.
        m_height -= 60;       
        KResource.init();
        keys_img1 = KResource.load((short)23558, 1);
        keys_img2 = KResource.load((short)23559, 1);
       
    }
    protected final void paint(Graphics g) {
        int WscreenMin = getWidth();
        int HscreenMax = getHeight();
        // A width over 240 counts as landscape; comparing with the previous s_flipped makes
        // flipChanged true only on a transition.
        if(WscreenMin > 240) {
            flipChanged = !s_flipped;
            s_flipped=true;
        } 
        else {
            flipChanged = s_flipped;
            s_flipped=false;
            // Runs once, so sizes measured in landscape at construction are replaced by the
            // portrait screen's own.
            if(startedInHorizontal) {
                m_height = HscreenMax;
                m_height -= 60;
                m_width = WscreenMin;
                startedInHorizontal = false;
            }
        }
        if(s_flipped){
            g.setClip(0,0,WscreenMin,HscreenMax);             
            Font bkupFont = g.getFont();
            g.setFont(landscapeFont);
            g.setColor(0);
            g.fillRect(0, 0, WscreenMin, HscreenMax);
            g.setColor(0xFFFFFF);
            int h = landscapeFont.getHeight();
            // The shift binds looser than the minus, so this is (HscreenMax - lines*h)/2; with
            // height 320 and h 15 the two baselines fall at 145 and 160.
            int y_pos = HscreenMax-landscapeMessage.length * h >>1;
            for(int index=0; index<landscapeMessage.length; index++){
                    g.drawString(
                        landscapeMessage[index],
                        WscreenMin>>1,
                        y_pos+index*h,
                        Graphics.BASELINE|Graphics.HCENTER);                 
            }           
            g.setFont(bkupFont);
            s_flipped=true;
            // Returning here leaves the game frame undrawn while in landscape.
            return;
        }
        g.setClip(0,0,m_width,m_height);  
        if(m_offscreen_graphics == null) {
            System.out.println(""+m_width+" "+m_height);
            m_offscreen_image = Image.createImage(m_width, m_height+60);
            m_offscreen_graphics = m_offscreen_image.getGraphics();
        }

        // Points KGraphics at the offscreen surface so game drawing lands in the image.
        KGraphics.setGraphics(m_offscreen_graphics);
        // Clipping to the play area keeps Game.Frame from drawing over the key strip.
        m_offscreen_graphics.setClip(0, 0, m_width, m_height);
        Game.Frame(m_offscreen_graphics);    
        // on-screen key strip below the game area
        m_offscreen_graphics.setClip(0, m_height, m_width, 60);
        // keys_img1 pairs with the digit layout that swap_keys selects in pointerPressed, and
        // keys_img2 with the direction layout.
        if(swap_keys){     
            if(keys_img1!= null) {
                m_offscreen_graphics.drawImage((Image)keys_img1.ro_ref, 0, m_height, 0);
            }
        }
        else {
            if(keys_img2!= null) {
                m_offscreen_graphics.drawImage((Image)keys_img2.ro_ref, 0, m_height, 0);
            }
        }
        m_offscreen_graphics.setColor(0x000000);
        m_offscreen_graphics.setClip(0, m_height + 60 , m_width, 30 );
        m_offscreen_graphics.fillRect(0, m_height + 60, m_width, 30);
        // Coming back to portrait marks the game interrupted once; clearing flipChanged stops a
        // repeat on the next paint.
        if(flipChanged == true && s_flipped == false) {
            s_interrupted = true;    
            flipChanged = false;
        }             
        // The clip is widened to the whole image because the strip lies outside the play-area clip
        // set earlier.
        g.setClip(0, 0, m_offscreen_image.getWidth(), m_offscreen_image.getHeight());      
        g.drawImage( m_offscreen_image, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
    public final void run()
    {
        // lastTime marks how far real time has been turned into steps.
        long lastTime = System.currentTimeMillis();
        long currentTime = lastTime;
        int times = 0;
        int elapse = 0;
        while (s_threadIsRunning)
        {           
            if (this.isShown())
            {               
                // The loop then reads KUtils.s_previousTime and KUtils.s_elapsedTime.
                KUtils.updateElapsedMS();
                times = 0;
                // Counts the steps due, rounding up: lastTime 1000, s_previousTime 1130 and
                // UNIT_TIMER 60 give lastTime 1180 and times 3.
                while (lastTime < KUtils.s_previousTime)
                {
                    lastTime += UNIT_TIMER;
                    times++;
                }
                if (times > 0)
                {
                    do
                    {
                        // After a stall over 500 the catch-up is capped at 500 / UNIT_TIMER steps;
                        // with 60 that is 8, so of 20 due steps 8 run and the other 12 are added
                        // to currentTime unplayed.
                        if (KUtils.s_elapsedTime > 500)
                        {
                            if(KUtils.s_elapsedTime > 4000) {
                                s_interrupted = true;
                            }
                            elapse = 500 / UNIT_TIMER;
                            if (times > elapse)
                            {
                                currentTime += (times - elapse) * UNIT_TIMER;
                                times = elapse;
                            }
                        }
                        // Each Game.Move sees a fixed step of UNIT_TIMER, whatever time really
                        // passed.
                        KUtils.s_elapsedTime = UNIT_TIMER;
                        currentTime += UNIT_TIMER;
                        Game.Move();                       
                        m_actionCode=0;
                        // Elapsed time is measured again between catch-up steps, so the cap can
                        // apply again within the batch.
                        if (--times > 0)
                        {
                            KUtils.updateElapsedMS();
                        }
                    }
                    while (times > 0);
                    // One repaint per batch; serviceRepaints waits for paint to finish, so the
                    // frame is drawn before more steps run.
                    if (!s_repaint_onkeypress)
                    {
                        repaint();
                        serviceRepaints();
                    }
                }
                // The ticks dropped by the cap were counted into currentTime, so they are not made
                // up later.
                lastTime = currentTime;
            }
            // Yields on each pass, including while the canvas is hidden and no steps run.
            Thread.yield();             
        }
    }

    public final void keyPressed(int keyCode) {
        // Both signs of codes 1 to 8 map to actions; digit keys 2, 4, 5, 6 and 8 repeat the
        // directions and fire, and the other listed keys set m_keyPressed directly.
        switch (keyCode) {
            case -8: case 8:
                m_actionCode = 97;
                break;
            case -7: case 7:
                m_actionCode = -7;
                break;
            case -6: case 6:
                m_actionCode = -6;
                break;
            case -5: case 5:
                m_actionCode = Canvas.FIRE;
                break;
            case -4: case 4:
                m_actionCode = Canvas.RIGHT;
                break;
            case -3: case 3:
                m_actionCode = Canvas.LEFT;
                break;
            case -2: case 2:
                m_actionCode = Canvas.DOWN;
                break;
            case -1: case 1:
                m_actionCode = Canvas.UP;
                break;
            case '#':
                m_keyPressed = 1;
                break;
            case '*':
                m_keyPressed = (short) 32768;
                break;
            case '0':
                m_keyPressed = 0;
                break;
            case '1':
                m_keyPressed = 128;
                break;
            case '2':
                m_actionCode = Canvas.UP;
                break;
            case '3':
                m_keyPressed = 256;
                break;
            case '4':
                m_actionCode = Canvas.LEFT;
                break;
            case '5':
                m_actionCode = Canvas.FIRE;
                break;
            case '6':
                m_actionCode = Canvas.RIGHT;
                break;
            case '7':
                m_keyPressed = 512;
                break;
            case '8':
                m_actionCode = Canvas.DOWN;
                break;
            case '9':
                m_keyPressed = 1024;
                break;
        }
        // Turns the direction and fire actions into m_keyPressed bits, e.g. '4' gives LEFT and
        // then 2.
        switch(m_actionCode) {
            case Canvas.UP:
                m_keyPressed = 8;
                break;
            case Canvas.LEFT:
                m_keyPressed = 2;
                break;
            case Canvas.RIGHT:
                m_keyPressed = 4;
                break;
            case Canvas.DOWN:
                m_keyPressed = 16;
                break;
            case Canvas.FIRE:
                m_keyPressed = 64;
                break;
        }
        if (s_repaint_onkeypress) {
            repaint();
        }
    }
    
    public final void pointerPressed(int x, int y) {
        // The top row is y between H and H+keys_pos_y and the bottom row lies below it, all by
        // strict comparisons; with swap_keys true, x 100 and y H+10 fall between 79 and 119 and
        // send '3'.
        int H = m_height;
        if(swap_keys) {
            if(y> H && y< (H+keys_pos_y)) {
                if(x<keys_1_pos_x[0])
                    keyPressed('1');

                else if(x> keys_1_pos_x[0] && x< keys_1_pos_x[1])
                    keyPressed('2');

                else if (x> keys_1_pos_x[1] && x< keys_1_pos_x[2])
                    keyPressed('3');           
                else if (x> keys_1_pos_x[2] && x< keys_1_pos_x[3])
                    keyPressed('4');       
                else if (x> keys_1_pos_x[3] && x< keys_1_pos_x[4])
                    keyPressed('5');
                else if (x>= keys_1_pos_x[4])
                    keyPressed('6');
            }
            else if (y> (H+keys_pos_y)) {
                if(x<keys_1_pos_x[0])
                    keyPressed('7');
                else if(x> keys_1_pos_x[0] && x< keys_1_pos_x[1])
                    keyPressed('8');
                else if(x> keys_1_pos_x[1] && x< keys_1_pos_x[2])
                    keyPressed('9');
                else if(x> keys_1_pos_x[2] && x< keys_1_pos_x[3])
                    keyPressed('0');
                else if(x> keys_1_pos_x[3] && x< keys_1_pos_x[4])
                    keyPressed('*');
                else if(x>= keys_1_pos_x[4])
                    swap_keys = false;
            }
            else return;
        }
        else {
            // In this layout the top row sends -6, '2', -7 and '5' from left to right, and the
            // bottom row sends '4', '8' and '6', with the last cell switching layouts.
            if(y> H && y< (H+keys_pos_y)) {
                if(x< keys_2_pos_x[0]) {
                    keyPressed(-6);
                }
                else if(x> keys_2_pos_x[0] && x< keys_2_pos_x[1]){
                    keyPressed('2');
                }
                else if (x> keys_2_pos_x[1] && x< keys_2_pos_x[2]){
                    keyPressed(-7);
                }
                else if(x>= keys_2_pos_x[2]) {
                    keyPressed('5');
                }
            }
            else if(y> (H+keys_pos_y)) {
                if(x< keys_2_pos_x[0]) {
                    keyPressed('4');
                }
                else if(x> keys_2_pos_x[0] && x< keys_2_pos_x[1]) {
                    keyPressed('8');
                }
                else if(x> keys_2_pos_x[1] && x< keys_2_pos_x[2]) {
                    keyPressed('6');
                }
                else if(x>= keys_2_pos_x[2]) {
                    // Switches layout without a repaint; the other strip image shows on the next
                    // paint.
                    swap_keys = true;
                }
            }
        }
    }

    public final void pointerReleased(int x, int y) {}
    public final void pointerDragged(int x, int y) {}
    /**
     * Returns only LEFT, RIGHT, UP, DOWN or FIRE, otherwise 0; getGameAction throws
     * IllegalArgumentException for an invalid key code, which ends up as 0 here.
     */
    private int SafeGetGameAction(int keyCode)
    {
        int game_action = 0;
        try
        {
            game_action = getGameAction(keyCode);
        }
        catch (Exception x){ }
        switch (game_action)
        {
            case Canvas.LEFT:
            case Canvas.RIGHT:
            case Canvas.UP:
            case Canvas.DOWN:
            case Canvas.FIRE:
                break;
            default:
                game_action = 0;
                break;
        }
        return game_action;
    }

    public final void keyReleased(int keyCode)
    {
       
        int game_action = SafeGetGameAction(keyCode);
       
        // A direction bit is cleared only when the released key maps to that same direction, so
        // releasing UP while holding LEFT keeps 2; any other value, such as fire or a digit, is
        // cleared by any release.
        if (m_keyPressed == 2 )
            if (game_action == Canvas.LEFT)
                m_keyPressed = 0;
            else ;
        else if (m_keyPressed == 4 )
            if (game_action == Canvas.RIGHT)
                m_keyPressed = 0;
            else ;
        else if (m_keyPressed == 8 )
            if (game_action == Canvas.UP)
                m_keyPressed = 0;
            else;
        else if (m_keyPressed == 16 )
            if (game_action == Canvas.DOWN)
                m_keyPressed = 0;
            else ;
        else
            m_keyPressed = 0;
       
        if (s_repaint_onkeypress) {
            repaint();
        }       
    }

    /**
     * Acts only on a change of state: pausing saves KSound.s_enabled and disables sound, and
     * resuming enables it only if it was on when paused.
     */
    public static void GameRunning(boolean state)
    {
        if (s_gameIsRunning != state)
        {
            s_gameIsRunning = state;
            if (s_gameIsRunning){
                if (s_sound_was_enable) KSound.Enable();
            }else{
                s_sound_was_enable = KSound.s_enabled;
                if (s_sound_was_enable) KSound.Disable();
            }
        }       
    }
    protected final void hideNotify() {
        // Only the first hide while not already interrupted pauses the game; showNotify always
        // resumes.
        if (!s_interrupted){
            s_interrupted = true;
            GameRunning(false);
        }
    }
    protected final void showNotify(){
        GameRunning(true);
    }   
}
