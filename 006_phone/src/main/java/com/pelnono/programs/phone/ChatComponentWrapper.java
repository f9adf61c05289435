/*
 * Hosts the Phone program's chat UI panel inside a section component: initComponent adds that
 * panel to this border-layout container, and requestFocus then passes focus on to it.
 */
package com.pelnono.programs.phone;

import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.JavaSectionComponent;

import java.awt.BorderLayout;
import java.util.Properties;

import javax.swing.JPanel;

public class ChatComponentWrapper 
	extends JPanel
	implements JavaSectionComponent
{
	private Phone phone = null;
	
	public ChatComponentWrapper()
		{
		setLayout (new BorderLayout(0, 0));
		}
		
	public void initComponent(AbstractPepperProgram theProg, Properties params)
	{
		phone = (Phone)theProg;
		add (phone.getChatUIMgr());
	}
	
	public void requestFocus()
		{
		// Until initComponent has run, phone is null, so focus requests are ignored instead of
		// being forwarded.
		if (phone != null)
			phone.getChatUIMgr().requestFocus();
		}
}
