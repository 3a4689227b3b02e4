package core;

import dialog2.MMDiaElmt;

import javax.microedition.lcdui.Graphics;

import kernel.KCanvas;
import kernel.KGraphics;

/**
 * Toolkit for UI interactions.
 */
public final class SimUI {
	/**
	 * Reads bubble_offset during static initialization, which runs before bubble_offset=8 is
	 * assigned below, so this height is computed with bubble_offset still 0.
	 */
	public static final byte ItemDescriptorHeight = (byte)(14+SimUI.bubble_offset);
	
	public static final int SHADOW_COLOR[];
	public static final int DESCRIPTOR_COLOR[];

	public static short bubble_offset=8;
	public char StudentNameStr[];
	
	public short ItemDescriptorWidth;
	public byte ItemDescriptorYPos;
	public short DialogBoxWidth;
	public short DialogTextWidth;
	public short DialogTextHeight;
	public short RedrawStates;

	public short dialogChoiceOffsetX;
	public int dialogTextScrollData;
    public int dialogTextScrollDest;
    public static byte dialogSpeechDivot;

    private static final int DIALOG_TEXT = 1;
    private static final int DIALOG_OPTION = 2;

	public short fullDrawMask;


	public static SimUI m_instance;
	private boolean MoveDialogScrolling(int mode) {
		boolean result=false;			
		// A nonzero destination means a scroll is in progress: it moves one step per call toward
		// zero, the sign giving the direction (1 or 2). Returns true while scrolling so callers
		// skip input.
		if(dialogTextScrollDest != 0) {
			result = true;
			int direction;
			if (this.dialogTextScrollDest < 0) {
				direction = 1;
				this.dialogTextScrollDest += 1;
			}
			else {
				direction = 2;
				this.dialogTextScrollDest -= 1;
			}
			m_instance.RedrawStates = m_instance.fullDrawMask;
			switch(mode) {
			case DIALOG_TEXT:
				this.dialogTextScrollData = MoveScrollableText$7303900e(MMDiaElmt.dia_simple_m_text, DialogTextWidth, DialogTextHeight,
						(byte) direction, this.dialogTextScrollData, 0);
				break;
			case DIALOG_OPTION:
				// Option text is laid out 16 pixels narrower than plain dialog text.
				this.dialogTextScrollData = MoveScrollableText$7303900e(Game.GetDialogChoice().dia_choice_m_text, DialogTextWidth-16, DialogTextHeight,
						(byte) direction, this.dialogTextScrollData, 0);
			}
			// The low 16 bits of the packed scroll value hold the scroll state; states 4 and 2 end
			// any pending scroll.
			int scrollState = dialogTextScrollData & 0xFFFF;
			if (scrollState == 4 || scrollState == 2) {
				this.dialogTextScrollDest = 0;
			}
		}
		else {
			// Guards only the simple text, even in option mode; a null simple text skips the
			// refresh entirely.
			if (MMDiaElmt.dia_simple_m_text != null) {
				switch(mode) {
				case DIALOG_TEXT:
					dialogTextScrollData = MoveScrollableText$7303900e(MMDiaElmt.dia_simple_m_text, DialogTextWidth, DialogTextHeight,
							(byte) 0, this.dialogTextScrollData, 0);
					break;
				case DIALOG_OPTION:
					dialogTextScrollData = MoveScrollableText$7303900e(Game.GetDialogChoice().dia_choice_m_text, DialogTextWidth-16, DialogTextHeight,
							(byte) 0, this.dialogTextScrollData, 0);

				}
			}
			int scrollState = dialogTextScrollData & 0xFFFF;
			if (scrollState == 4 || scrollState == 2) {
				m_instance.RedrawStates |= 0x20;
			}
			else {
				// Flips bit 0x20 instead of clearing it, so when the text is not at an end state
				// it alternates on and off each frame.
				m_instance.RedrawStates ^= 0x20;
			}
		}
		return result;
	}

	public final boolean MoveDialogText() {
		boolean result;
		// While a scroll animation is running, input is ignored and the dialog is not finished.
		if ((result=MoveDialogScrolling(DIALOG_TEXT))) {
			return false;
		}
		switch (KCanvas.m_actionCode) {
		case 1: {
			// Action 1 scrolls by one line height of the small font, action 6 by one line the
			// other way.
			dialogTextScrollDest = Game.fontBlackSmall.m_height;
			m_instance.RedrawStates = m_instance.fullDrawMask;
			break;
		}
		case 6: {
			dialogTextScrollDest = -Game.fontBlackSmall.m_height;
			m_instance.RedrawStates = m_instance.fullDrawMask;
			break;
		}
		case 8: {
			m_instance.RedrawStates = m_instance.fullDrawMask;
			// Falls through to default; true tells the caller the dialog was dismissed.
			result = true;
		}
		default: break;
		}
		return result;
	}

	public final boolean MoveDialogChoices() {
		MMDiaElmt newChoice;
		if (dialogChoiceOffsetX != 0) {
			if (dialogChoiceOffsetX < 0) {
				// Slides the choice back toward center by a quarter box width per call, clamped to
				// zero so it never overshoots.
				dialogChoiceOffsetX += m_instance.DialogBoxWidth>>2;
				if (dialogChoiceOffsetX > 0) {
					dialogChoiceOffsetX = 0;
				}
			}
			else if (dialogChoiceOffsetX > 0)  {
				dialogChoiceOffsetX -= m_instance.DialogBoxWidth>>2;
				if (dialogChoiceOffsetX < 0) {
					dialogChoiceOffsetX = 0;
				}
			}
			m_instance.RedrawStates = m_instance.fullDrawMask;
			return false;
		}
		if (MoveDialogScrolling(DIALOG_OPTION)) {
			return false;
		}
		switch (KCanvas.m_actionCode) {
		case 1: 
			dialogTextScrollDest = Game.fontBlackSmall.m_height;
			m_instance.RedrawStates = m_instance.fullDrawMask;
			return false;
		case 6:
			dialogTextScrollDest = -Game.fontBlackSmall.m_height;
			m_instance.RedrawStates = m_instance.fullDrawMask;
			return false;
		case 8: 
			if (dialogSpeechDivot != 0) {
				dialogSpeechDivot = 0;
				m_instance.RedrawStates = m_instance.fullDrawMask;
				return true;	
			}
			else {
				// Starts the speech divot countdown; with steps of 10 it finishes at 40, so the
				// dialog closes a few calls later, or at once on a second action 8.
				dialogSpeechDivot+=10;
				m_instance.RedrawStates = m_instance.fullDrawMask;
			}
		default: break;
		}
		if (dialogSpeechDivot > 0) {
			if (dialogSpeechDivot >= 40) {
				dialogSpeechDivot = 0;
				m_instance.RedrawStates = m_instance.fullDrawMask;
				return true;
			}
			else
			{
				dialogSpeechDivot += 10;
				m_instance.RedrawStates = m_instance.fullDrawMask;
			}
			return false;
		}
		MMDiaElmt oldChoice = Game.GetDialogChoice();
		switch (KCanvas.m_actionCode) {
		case 2:  // MOVE SELECTION LEFT
			if (Game.dialogCurrentChoice > 0)  {
				Game.dialogPreviousChoice = Game.dialogCurrentChoice--;
				// Starts the new choice offset almost a full box width (minus 8) to one side and
				// resets scrolling for its text.
				this.dialogChoiceOffsetX = (short)-(m_instance.DialogBoxWidth-8);
				m_instance.dialogTextScrollData = 0;
				m_instance.dialogTextScrollDest = 0;
			}
			break;
		case 5: // MOVE SELECTION RIGHT
			if (Game.dialogCurrentChoice < Game.dialogChoices.length - 1) {
				Game.dialogPreviousChoice = Game.dialogCurrentChoice++;
				this.dialogChoiceOffsetX = (short)(m_instance.DialogBoxWidth-8);
				m_instance.dialogTextScrollData = 0;
				m_instance.dialogTextScrollDest = 0;
			}
			break;
		}
		if ((newChoice = Game.GetDialogChoice()) != oldChoice) {
			m_instance.UpdateEmotions(newChoice);
			m_instance.RedrawStates = m_instance.fullDrawMask;
		}
		return false;
	}

	private final void DrawStudentDormName() {
		Graphics graphics = KGraphics.getGraphics();
		graphics.setColor(SHADOW_COLOR[Game.currentLocation]);
		// Shadow drawn one pixel right and down under the descriptor bubble, colors picked per
		// location.
		fillRoundRect((KCanvas.m_width>>1)-(ItemDescriptorWidth>>1)+1, ItemDescriptorYPos+1, ItemDescriptorWidth, ItemDescriptorHeight, 6);
		graphics.setColor(DESCRIPTOR_COLOR[Game.currentLocation]);
		fillRoundRect((KCanvas.m_width>>1)-(ItemDescriptorWidth>>1), ItemDescriptorYPos, ItemDescriptorWidth, ItemDescriptorHeight, 6);
		drawText(StudentNameStr, 0, StudentNameStr.length, (((KCanvas.m_width-ItemDescriptorWidth)>>1)+((ItemDescriptorWidth-TextWidth(StudentNameStr, 0, StudentNameStr.length))>>1)),
                ItemDescriptorYPos+1+(bubble_offset>>1), true);
	}
}
