// Stand-in for the host platform's interface of programs that take objects into their current page.
package com.pelnono.platform.program;

import java.util.List;

public interface ObjectAdder {
    void addToCurrentPage(Object obj, List list);
}
