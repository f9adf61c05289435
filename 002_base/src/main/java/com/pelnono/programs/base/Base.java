package com.pelnono.programs.base;

import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.PepperProgramConfig;
import com.pelnono.platform.program.PepperProgramException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base Pepper program with sharing and tab controls disabled.
 */

public class Base extends AbstractPepperProgram{

	/**
	 * Logger name resolves to "com.pelnono.programs.base", the lowercased class name.
	 */
	static Log log = LogFactory.getLog("com.pelnono.programs." + Base.class.getSimpleName().toLowerCase());

	public Base(Integer iProgramId) {
		super(iProgramId);
	}
	public void init(PepperProgramConfig aConfig)throws PepperProgramException {
		super.init(aConfig);
		// Runs after super.init so that sharing is still off when init returns.
		setAllowSharing(false);
	}

	public boolean enableTabControls() {
		return false;
	}
}
