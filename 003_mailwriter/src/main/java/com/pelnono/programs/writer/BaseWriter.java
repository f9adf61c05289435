package com.pelnono.programs.writer;

import com.pelnono.platform.program.AbstractPepperProgram;

/**
 * Base of the programs that edit documents in the page view, such as mail messages. Pages show,
 * change and save through the host's default behaviour; saveData(boolean) and pageDisplayed are
 * the hooks a writer overrides.
 */
public abstract class BaseWriter extends AbstractPepperProgram {

	public BaseWriter(Integer iProgramId) {
		super(iProgramId);
	}
}
