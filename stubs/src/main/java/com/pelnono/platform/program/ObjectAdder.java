// Stand-in for the host platform's interface of programs that take items picked elsewhere.
package com.pelnono.platform.program;

import java.util.List;

public interface ObjectAdder {
    void addToCurrentPage(Object item, List items);
}
