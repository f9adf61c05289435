// Stand-in for the host GUI kit's tab panel: a row of TabButtons, each with an id, a title and
// a data object. Only a user's click fires ChangeEvents (from the TabButton); selecting by code
// fires none.
package com.pelnono.guiutils;

import java.awt.Color;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class PepperTabPanel extends JPanel {
    static final Color FLASH = Color.orange;
    private final List<TabButton> tabs = new ArrayList<>();
    private final List<ChangeListener> listeners = new ArrayList<>();
    private int selected = -1;

    public PepperTabPanel(int placement) {
        super(new FlowLayout(FlowLayout.LEFT, 2, 2));
    }
    public void addChangeListener(ChangeListener l) { listeners.add(l); }

    public int getTabCount() { return tabs.size(); }
    public TabButton getTabButton(int index) { return tabs.get(index); }
    public int indexOfTabById(String id) {
        for (int i = 0; i < tabs.size(); i++) {
            if (tabs.get(i).id.equals(id)) return i;
        }
        return -1;
    }
    public int getSelectedIndex() { return selected; }
    public void setSelectedIndex(int index) {
        selected = index;
        for (int i = 0; i < tabs.size(); i++) tabs.get(i).title.setSelected(i == index);
        if (index >= 0 && index < tabs.size()) tabs.get(index).stopTimer();
    }
    public Object getDataAt(int index) { return index < 0 || index >= tabs.size() ? null : tabs.get(index).data; }

    public void insertTab(String id, String title, Object data, int index, TabConfig config, boolean select) {
        TabButton b = new TabButton(this, id, title, data);
        b.setTabConfig(config);
        tabs.add(index, b);
        add(b, index);
        if (selected >= index) selected++;
        if (select) setSelectedIndex(index);
        revalidate();
        repaint();
    }
    public void removeTabAt(int index) {
        tabs.remove(index).stopTimer();
        remove(index);
        if (selected >= tabs.size() || selected > index) selected--;
        revalidate();
        repaint();
    }
    /** Colours the tab (a bar under its title, which stays readable) and stops its flashing. */
    public void setBackgroundAt(int index, Color color) {
        tabs.get(index).stopTimer();
        tabs.get(index).setBorder(BorderFactory.createMatteBorder(0, 0, 3, 0, color));
    }

    /** A user clicked a tab (or its close button): it is selected and the listeners are told. */
    void clicked(TabButton tab, boolean close) {
        setSelectedIndex(tabs.indexOf(tab));
        tab.setCloseEvent(close);
        ChangeEvent e = new ChangeEvent(tab);
        for (ChangeListener l : new ArrayList<>(listeners)) l.stateChanged(e);
    }
}
