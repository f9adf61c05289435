// Stand-in for the host platform's list of a section's pages.
package com.pelnono.platform.program;

import java.util.ArrayList;

import com.pelnono.platform.page.Page;

public class PageList extends ArrayList<Page> {
    public int getPageIndex(String id) {
        for (int i = 0; i < size(); i++) {
            if (get(i).getId().equals(id)) return i;
        }
        return -1;
    }
}
