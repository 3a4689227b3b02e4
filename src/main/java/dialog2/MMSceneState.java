/*
 * Runs one dialog scene read from a resource stream and is reached through the static m_instance.
 * The stream starts with seven box-id boundaries that fix each box's type; box ids are byte
 * offsets after them, and GetBox seeks there and builds a fresh MMDiaElmt each time. A stack of
 * choice lists collects the choices offered, and GoToDialog(-1) returns to the first entry of the
 * top non-empty list. Callers construct the state, call StartScene, then Move or NextBox each
 * frame until m_endScene, and finish with releaseEverything.
 */
package dialog2;

import core.Game;

import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import kernel.KCanvas;
import kernel.KFileBuffer;
import kernel.KRes;
import kernel.KResource;
import kernel.KSound;

public final class MMSceneState
{

    /**
     * Resets the choice stack to one empty list, restores the scene character as speaker and
     * enters each opening box in order.
     */
    public final void StartScene()
    {
        m_choiceLists.removeAllElements();
        m_choiceLists.push(new Vector());
        m_box = null;
        m_speaker = m_sceneBox.dia_scene_m_charac;
        short firstBoxes[] = m_sceneBox.dia_scene_m_firstBoxes;
        for(int i = 0; i < firstBoxes.length; i++)
            GoToDialog(firstBoxes[i]);

        KSound.Stop();
    }

    public MMSceneState(short scene)
    {
        m_endScene = false;
        System.gc();
        m_instance = this;
        m_stream = KResource.load(scene, 11);
        LoadSceneData();
        // Created after LoadSceneData, so StartScene must run before any GoToDialog.
        m_choiceLists = new Stack();
    }

    private void LoadSceneData()
    {
        m_diaBoundaries = new short[7];
        for(int i = 0; i < 7; i++)
            m_diaBoundaries[i] = ((KFileBuffer)m_stream.ro_ref).readShort();

        // Box ids are offsets from this position.
        m_boxTable = ((KFileBuffer)m_stream.ro_ref).Tell();
        m_sceneBox = GetBox((short)0);
    }

    public static void releaseEverything()
    {
        if(m_instance != null && m_instance.m_stream != null)
            m_instance.m_stream = KResource.releaseRes(m_instance.m_stream.ro_hHandle);
        m_instance = null;
        KResource.clearCache();
    }

    /**
     * The type is the number of leading boundaries not above bloc_id: with boundaries 1, 40, 90
     * and so on, id 0 gives type 0 and id 45 gives type 2.
     */
    public final MMDiaElmt GetBox(short bloc_id)
    {
        ((KFileBuffer)m_stream.ro_ref).Seek(m_boxTable + bloc_id);
        int type;
        for(type = 0; type < 7; type++)
            if(bloc_id >= m_diaBoundaries[type])
                continue;
            else
                break;

        return new MMDiaElmt(type, m_stream, bloc_id);
    }

    /**
     * m_box is set before EnterBox, so a box that follows its link at once leaves m_box at the
     * last box entered. For -1, m_box becomes the first pending choice, or null once every list is
     * empty.
     */
    public final void GoToDialog(short boxId)
    {
        if(boxId == -1)
            m_box = goToChoice(null);
        else
        {
            m_box = GetBox(boxId);
            m_box.EnterBox();
        }
        Game.checkDialogEventVariables();
    }

    private void updateText()
    {
        Vector choices = (Vector)m_choiceLists.peek();
        int nCount = choices.size();
        Game.dialogChoices = new MMDiaElmt[nCount];
        for(int i = 0; i < nCount; i++)
            Game.dialogChoices[i] = (MMDiaElmt)choices.elementAt(i);

    }

    /**
     * Drops empty lists from the top; when none remain, the scene ends and null is returned.
     * Otherwise the top list is published as Game.dialogChoices and its first entry is returned
     * without being entered.
     */
    final MMDiaElmt goToChoice(MMDiaElmt choiceBox)
    {
        if(m_choiceLists.size() == 0)
            m_choiceLists.push(new Vector());
        if(choiceBox != null)
            addChoice(choiceBox);
        Vector choices;
        while((choices = (Vector)m_choiceLists.peek()).size() == 0) 
        {
            m_choiceLists.pop();
            if(m_choiceLists.size() == 0)
            {
                m_endScene = true;
                return null;
            }
        }
        updateText();
        MMDiaElmt choice = (MMDiaElmt)choices.firstElement();
        if(m_speaker != m_sceneBox.dia_scene_m_charac)
            m_speaker = m_sceneBox.dia_scene_m_charac;
        return choice;
    }

    /**
     * Adds the choice box, then a fresh box for each id in its add list.
     */
    private void addChoice(MMDiaElmt choiceBox)
    {
        Vector choices = (Vector)m_choiceLists.peek();
        short addList[] = choiceBox.dia_choice_m_adds;
        choices.addElement(choiceBox);
        if(addList == null)
            return;
        for(int i = 0; i < addList.length; i++)
            choices.addElement(GetBox(addList[i]));

    }

    final void push()
    {
        m_choiceLists.push(new Vector());
    }

    final void pop()
    {
        m_choiceLists.pop();
    }

    public final void NextBox()
    {
        // Simulates FIRE for one Move so the text or choice advances, then clears it.
        KCanvas.m_actionCode = Canvas.FIRE;
        Move();
        KCanvas.m_actionCode = 0;
    }

    /**
     * m_box is null after goToChoice has run out of choices, which also sets m_endScene.
     */
    public final void Move()
    {
        m_box.Move();
    }

    public static MMSceneState m_instance;
    /**
     * Scene variables that type 3 boxes read and write; they are static, so values carry over from
     * one scene to the next.
     */
    public static int mm_variable[] = new int[25];
    public boolean m_endScene;
    public MMDiaElmt m_sceneBox;
    public MMDiaElmt m_box;
    private Stack m_choiceLists;
    private short m_diaBoundaries[];
    public byte m_speaker;
    public KRes m_stream;
    private int m_boxTable;
   

}
