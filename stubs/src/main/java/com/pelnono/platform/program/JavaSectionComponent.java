// Stand-in for the host platform's interface of a section drawn by Java code rather than a page
// view: the host creates it from program.xml and calls initComponent.
package com.pelnono.platform.program;

import java.util.Properties;

public interface JavaSectionComponent {
    void initComponent(AbstractPepperProgram program, Properties props);
}
