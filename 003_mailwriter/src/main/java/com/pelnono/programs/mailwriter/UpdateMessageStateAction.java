package com.pelnono.programs.mailwriter;

import com.pelnono.platform.page.Page;
import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.ActionEventWithParams;
import com.pelnono.platform.program.Section;
import com.pelnono.platform.program.actions.ProgramAbstractAction;

import java.awt.event.ActionEvent;

/**
 * Updates the state of a mail message page.
 */
public class UpdateMessageStateAction extends ProgramAbstractAction {
	
	/**
	 * Should be handed an event whose parameters are the id of the message page
	 * and the new state to assign to the message (and save its document with).
	 */
	public void actionPerformed(ActionEvent ae) {
		AbstractPepperProgram prog = getProgram();

		if ( ae instanceof ActionEventWithParams ) {			
			ActionEventWithParams aep = (ActionEventWithParams) ae;

			String[] params = aep.getParamArray();
			
			// Parameters beyond the first two are ignored.
			if (params.length < 2) {
				log.error("Event must include id of page to update and new state value");
				return;
			}
			
			String pageID = params[0];
			String newState = params[1];
			
			// The section is looked up first because getPage needs its id along with the page id.
			Section section = prog.getSectionForPage(pageID);
			Page page = prog.getPage(pageID, section.getId());
			
			((MailWriter)prog).updateState(page, newState);
		}
		else {
			// Any other event type is only logged, and no state changes.
			log.error("ActionEvent wasn't an ActionEventWithParams");
		}
	}
}
