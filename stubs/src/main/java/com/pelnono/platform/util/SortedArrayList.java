// Stand-in for the host platform's sorted list: add puts each Comparable element in order.
package com.pelnono.platform.util;

import java.util.ArrayList;

public class SortedArrayList extends ArrayList {
    public boolean add(Object o) {
        int i = size();
        while (i > 0 && ((Comparable) get(i - 1)).compareTo(o) > 0) i--;
        super.add(i, o);
        return true;
    }
}
