// Small working replacement for the third-party modelobjects PartitionLayout. The spec lists the
// partitions along the main axis (vertical: rows, else columns): "p" takes the preferred size,
// "r" shares the remaining space, a number is a fixed size. Components fill the partitions in
// order and wrap into further lines across the other axis (label/field pairs, say).
package modelobjects.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

public class PartitionLayout implements LayoutManager {
    private final boolean vertical;
    private final String[] spec;
    private final int gap;
    private final int mainMargin;
    private final int crossMargin;

    public PartitionLayout(boolean vertical, String spec, int gap) {
        this(vertical, spec, gap, 0, 0, null);
    }
    public PartitionLayout(boolean vertical, String spec, int gap, int mainMargin, int crossMargin, String name) {
        this.vertical = vertical;
        this.spec = spec.split(",");
        this.gap = gap;
        this.mainMargin = mainMargin;
        this.crossMargin = crossMargin;
    }

    public void addLayoutComponent(String name, Component comp) { }
    public void removeLayoutComponent(Component comp) { }

    private int main(Dimension d) { return vertical ? d.height : d.width; }
    private int cross(Dimension d) { return vertical ? d.width : d.height; }

    /** Preferred main size of each partition and cross size of each line. */
    private int[][] sizes(Container parent) {
        int n = spec.length;
        Component[] cs = parent.getComponents();
        int lines = Math.max(1, (cs.length + n - 1) / n);
        int[] mains = new int[n];
        int[] crosses = new int[lines];
        for (int i = 0; i < cs.length; i++) {
            if (!cs[i].isVisible()) continue;
            Dimension d = cs[i].getPreferredSize();
            mains[i % n] = Math.max(mains[i % n], main(d));
            crosses[i / n] = Math.max(crosses[i / n], cross(d));
        }
        for (int j = 0; j < n; j++) {
            String s = spec[j].trim();
            if (s.matches("\\d+")) mains[j] = Integer.parseInt(s);
        }
        return new int[][] { mains, crosses };
    }

    public Dimension preferredLayoutSize(Container parent) {
        int[][] s = sizes(parent);
        int m = 2 * mainMargin + gap * (s[0].length - 1);
        for (int v : s[0]) m += v;
        int c = 2 * crossMargin + gap * (s[1].length - 1);
        for (int v : s[1]) c += v;
        Insets in = parent.getInsets();
        return vertical ? new Dimension(c + in.left + in.right, m + in.top + in.bottom)
                : new Dimension(m + in.left + in.right, c + in.top + in.bottom);
    }
    public Dimension minimumLayoutSize(Container parent) { return preferredLayoutSize(parent); }

    public void layoutContainer(Container parent) {
        int[][] s = sizes(parent);
        int[] mains = s[0].clone();
        int[] crosses = s[1];
        Insets in = parent.getInsets();
        Dimension size = parent.getSize();
        int mainAvail = (vertical ? size.height - in.top - in.bottom : size.width - in.left - in.right) - 2 * mainMargin;
        int crossAvail = (vertical ? size.width - in.left - in.right : size.height - in.top - in.bottom) - 2 * crossMargin;
        int used = gap * (spec.length - 1), rest = 0;
        for (int j = 0; j < spec.length; j++) {
            if (spec[j].trim().equals("r")) rest++; else used += mains[j];
        }
        for (int j = 0; j < spec.length; j++) {
            if (spec[j].trim().equals("r")) mains[j] = Math.max(0, (mainAvail - used) / rest);
        }
        if (crosses.length == 1) crosses = new int[] { crossAvail };
        Component[] cs = parent.getComponents();
        int crossPos = crossMargin;
        for (int line = 0; line < crosses.length; line++) {
            int mainPos = mainMargin;
            for (int j = 0; j < spec.length; j++) {
                int i = line * spec.length + j;
                if (i < cs.length) {
                    if (vertical) cs[i].setBounds(in.left + crossPos, in.top + mainPos, crosses[line], mains[j]);
                    else cs[i].setBounds(in.left + mainPos, in.top + crossPos, mains[j], crosses[line]);
                }
                mainPos += mains[j] + gap;
            }
            crossPos += crosses[line] + gap;
        }
    }
}
