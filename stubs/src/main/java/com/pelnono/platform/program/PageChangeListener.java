// Stand-in for the host platform's listener told about pages a program creates for it.
package com.pelnono.platform.program;

public interface PageChangeListener {
    void pageCreated(PageChangeEvent e);
    void errorOccurred(Exception e);
}
