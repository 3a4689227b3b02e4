/*
 * One dialog box read from a scene stream, with its outgoing links and type-specific data. The
 * type comes from MMSceneState.GetBox: 0 holds the scene's opening boxes and characters, 1 a line
 * of text, 2 a player choice, 3 a variable operation or test, and 4 an end marker. EnterBox
 * applies the box on arrival and follows a link at once when no input is needed; Move follows one
 * once SimUI reports the text or choice finished. Several fields are static, so each new box of
 * type 0, 1 or 2 overwrites them for every instance.
 */
package dialog2;

import core.Game;
import core.SimUI;

import java.util.Vector;

import kernel.KFileBuffer;
import kernel.KMath;
import kernel.KRes;
import kernel.KUtils;

public final class MMDiaElmt
{

    /**
     * Reads from the stream's current position, where GetBox has already sought: a link-count byte
     * and that many box ids, then the fields for this type. boxOffset becomes m_id.
     */
    MMDiaElmt(int type, KRes stream, short boxOffset)
    {
        KFileBuffer file = (KFileBuffer)stream.ro_ref;
        m_type = type;
        m_id = boxOffset;
        byte nbLink;
        if((nbLink = file.readByte()) != 0)
        {
            m_links = new short[nbLink];
            for(int i = 0; i < nbLink; i++)
                m_links[i] = file.readShort();

        }
        switch(m_type)
        {
        // These three strings are read only to move the stream past them.
        case 0:
            KUtils.readCompressedString(file, null);
            KUtils.readCompressedString(file, null);
            KUtils.readCompressedString(file, null);
            dia_scene_m_charac = file.readByte();
            int nb;
            if((nb = file.readByte()) > 0)
            {
                dia_scene_m_firstBoxes = new short[nb];
                for(int j = 0; j < nb; j++)
                    dia_scene_m_firstBoxes[j] = file.readShort();

            }
            dia_scene_m_CharcNum = file.readByte();
            dia_scene_m_CharcList = new byte[dia_scene_m_CharcNum];
            if(dia_scene_m_CharcNum > 0)
            {
                for(int k = 0; k < dia_scene_m_CharcNum; ++k)
                    dia_scene_m_CharcList[k] = file.readByte();

            }
            break;

        case 1:
            dia_speaker = file.readByte();
            dia_simple_m_expr = file.readByte();
            // The text is stored with its $ escapes already expanded.
            dia_simple_m_text = readCompressedString(file).toCharArray();
            break;

        case 2:
            // Every choice box sets the shared speaker to 8.
            dia_speaker = 8;
            dia_choice_m_expr = file.readByte();
            dia_choice_m_text = readCompressedString(file).toCharArray();
            if((nb = file.readByte()) > 0)
            {
                dia_choice_m_adds = new short[nb];
                for(int l = 0; l < nb; ++l)
                    dia_choice_m_adds[l] = file.readShort();

            }
            if((nb = file.readByte()) > 0)
            {
                dia_choice_m_rems = new short[nb];
                for(int i = 0; i < nb; ++i)
                    dia_choice_m_rems[i] = file.readShort();

            }
            dia_choice_m_exclusive = file.readBoolean();
            break;

        case 3:
            dia_var_m_var = file.readShort();
            dia_var_m_action = file.readByte();
            dia_var_m_min = file.readShort();
            dia_var_m_max = file.readShort();
            break;

        case 4:
            // The single flag is read only to skip it.
            file.readBoolean();
            break;
        }
    }

    /**
     * May recurse into GoToDialog, which replaces MMSceneState.m_box.
     */
    final void EnterBox()
    {
        MMSceneState scene = MMSceneState.m_instance;
        switch(m_type)
        {
        case 1:
            // Speaker 12 leaves the current speaker unchanged.
            if(dia_speaker != 12 && scene.m_speaker != dia_speaker)
                scene.m_speaker = dia_speaker;
            // A leading '|' marks alternatives separated by '|'. One is picked at random and
            // replaces the shared text.
            if(dia_simple_m_text.length != 0 && dia_simple_m_text[0] == '|')
                dia_simple_m_text = chooseRandomString(dia_simple_m_text, '|');
            if(Game.dialogType == 5 && dia_simple_m_text.length > 0)
                SimUI.m_instance.ShowFateMessageBox(dia_simple_m_text);
            else
                SimUI.m_instance.UpdateEmotions(this);
            break;

        case 2:
            // The exclusive choice goes into a fresh list, which goToChoice copies into
            // Game.dialogChoices before the pop discards it. The choice and its added boxes are
            // therefore shown alone, and the enclosing list is left untouched.
            if(dia_choice_m_exclusive)
                scene.push();
            scene.goToChoice(this);
            if(dia_choice_m_exclusive)
                scene.pop();
            Game.dialogCurrentChoice = 0;
            SimUI.m_instance.dialogChoiceOffsetX = 0;
            SimUI.m_instance.UpdateEmotions(this);
            break;

        case 3:
            // Actions 0 and 3 clamp the variable into [min, max], so 7 with 0..5 becomes 5. Action
            // 1 adds min. Action 2 changes nothing here and is tested in validateLink.
            int value = MMSceneState.mm_variable[dia_var_m_var];
            switch(dia_var_m_action)
            {
            case 0:
                if(value < dia_var_m_min)
                    MMSceneState.mm_variable[dia_var_m_var] = dia_var_m_min;
                else
                if(value > dia_var_m_max)
                    MMSceneState.mm_variable[dia_var_m_var] = dia_var_m_max;
                break;

            case 1:
                MMSceneState.mm_variable[dia_var_m_var] = value + dia_var_m_min;
                break;

            case 3:
                if(value < dia_var_m_min)
                    MMSceneState.mm_variable[dia_var_m_var] = dia_var_m_min;
                else
                if(value > dia_var_m_max)
                    MMSceneState.mm_variable[dia_var_m_var] = dia_var_m_max;
                break;
            }
            break;

        case 4:
            scene.m_endScene = true;
            break;
        }
        // Text with characters, choices and end markers stay current to wait for input. Every
        // other box, including empty text, moves straight to its first valid link.
        if(m_type == 1 && dia_simple_m_text.length == 0 || (m_type == 1 || m_type == 4 || m_type == 2) ^ true)
            scene.GoToDialog(getLink());
        SimUI.m_instance.dialogTextScrollData = 0;
        SimUI.m_instance.dialogTextScrollDest = 0;
    }

    /**
     * Reads each linked box from the stream and returns the id of the first one validateLink
     * accepts. Returns -1 when there are no links or none passes, which GoToDialog treats as a
     * return to the choice list.
     */
    private short getLink()
    {
        if(m_links != null)
        {
            for(int i = 0; i < m_links.length; i++)
            {
                short link;
                if((link = MMSceneState.m_instance.GetBox(m_links[i]).validateLink()) != -1)
                    return link;
            }

        }
        return -1;
    }

    /**
     * Only a type 3 box with action 2 can refuse. It passes when the variable lies in [min, max]
     * inclusive, so value 5 with 2..4 gives -1.
     */
    private short validateLink()
    {
        switch(m_type)
        {
        default:
            break;

        case 3:
            if(dia_var_m_action != 2)
                return m_id;
            int value;
            if((value = MMSceneState.mm_variable[dia_var_m_var]) < dia_var_m_min || value > dia_var_m_max)
                return -1;
            break;
        }
        return m_id;
    }

    /**
     * Called each frame while this box is current: a text box follows its own link, and a choice
     * box follows the link of the choice the player selected.
     */
    public final void Move()
    {
        MMSceneState scene = MMSceneState.m_instance;
        switch(m_type)
        {
        default:
            break;

        case 1:
            if(SimUI.m_instance.MoveDialogText())
                scene.GoToDialog(getLink());
            break;

        case 2:
            if(SimUI.m_instance.MoveDialogChoices())
                scene.GoToDialog(Game.GetDialogChoice().getLink());
            break;
        }
    }

    /**
     * Picks one token-separated piece at random and trims it. In "|Hi|Hello there" the separators
     * are 0 and 3, the end 15 is appended, and chosen 1 yields "Hello there". At least one token
     * is needed, which EnterBox ensures by checking the first character.
     */
    private static char[] chooseRandomString(char original[], char token)
    {
        Vector separators = new Vector(8);
        int charCount = original.length;
        for(int i = 0; i < charCount; i++)
            if(original[i] == token)
                separators.addElement(new Integer(i));

        int chosen = Math.abs(KMath.getRandom() % separators.size());
        separators.addElement(new Integer(charCount));
        int sep0 = ((Integer)separators.elementAt(chosen)).intValue();
        int sep1 = ((Integer)separators.elementAt(chosen + 1)).intValue();
        return (new String(original)).substring(sep0 + 1, sep1).trim().toCharArray();
    }

    /**
     * Expands escapes after '$': n and s insert Game.diaVar1 and diaVar2, c inserts the name of
     * the talked-to student's crush when there is one, and a digit inserts a special score
     * character. Any other character after '$' is dropped together with the '$'.
     */
    private static String readCompressedString(KFileBuffer file)
    {
        char chars[] = KUtils.readCompressedString(file, null).toString().toCharArray();
        // The shared buffer is reset on each call, and toString copies the result out.
        sb.delete(0, sb.length());
        for(int i = 0; i < chars.length; i++)
        {
            if(chars[i] == '$')
            {
                i++;
                char charVal;
                if((charVal = chars[i]) == 'n')
                    sb.append(Game.diaVar1);
                else
                if(charVal == 's')
                    sb.append(Game.diaVar2);
                else
                if(charVal == 'c')
                {
                    if(Game.Student_CrushIdx[Game.talkingTo] != -1)
                        sb.append(Game.getWords(Game.Student_Names[Game.Student_CrushIdx[Game.talkingTo]]));
                } else
                if(charVal >= '0' && charVal <= '9')
                    Game.appendSpecialScoreCharacter(sb, charVal - 48, false);
            } else
            {
                sb.append(chars[i]);
            }
        }

        return sb.toString();
    }

    /**
     * Byte offset of this box in the box table, as passed to GetBox.
     */
    short m_id;
    public int m_type;
    /**
     * Candidate next boxes, which getLink tries in order.
     */
    short m_links[];
    public byte dia_scene_m_charac;
    short dia_scene_m_firstBoxes[];
    public static byte dia_scene_m_CharcList[];
    static int dia_scene_m_CharcNum;
    public static byte dia_speaker;
    public static byte dia_simple_m_expr;
    public static char dia_simple_m_text[];
    public byte dia_choice_m_expr;
    public char dia_choice_m_text[];
    public short dia_choice_m_adds[];
    public short dia_choice_m_rems[];
    public boolean dia_choice_m_exclusive;
    short dia_var_m_var;
    byte dia_var_m_action;
    short dia_var_m_min;
    short dia_var_m_max;
    private static StringBuffer sb = new StringBuffer(100);

}
