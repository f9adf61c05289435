// Stand-in for the host platform's section that shows web pages.
package com.pelnono.platform.program;

import org.jdom.Element;

public class WebSection extends Section {
    public WebSection(AbstractPepperProgram program, Element config) { super(program, config); }
}
