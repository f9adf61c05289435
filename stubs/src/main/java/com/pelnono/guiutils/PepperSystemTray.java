// Stand-in for the host's system tray (getGSP().getSystemTray()): a row of buttons in the host
// window's status bar, one per entry; a click fires the entry's menu action and shows its menu.
// Tooltip changes are also printed ("[tray] id: text") for runs without a window.
package com.pelnono.guiutils;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;

public class PepperSystemTray {
    private final JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
    private final Map<String, JButton> buttons = new LinkedHashMap<>();
    private final Map<String, SystemTrayObject> objects = new LinkedHashMap<>();

    public JPanel getComponent() { return panel; }

    public void add(SystemTrayObject o) {
        JButton b = new JButton(o.icon);
        b.setToolTipText(o.toolTip);
        b.addActionListener(e -> {
            if (o.menuAction != null) o.menuAction.actionPerformed(new ActionEvent(o, ActionEvent.ACTION_PERFORMED, o.getId()));
            if (o.menu != null) o.menu.show(b, 0, 0);
        });
        objects.put(o.getId(), o);
        buttons.put(o.getId(), b);
        panel.add(b);
        panel.revalidate();
    }
    public void remove(String id) {
        objects.remove(id);
        JButton b = buttons.remove(id);
        if (b != null) panel.remove(b);
        panel.revalidate();
    }
    public String getToolTipText(String id) { return objects.get(id).toolTip; }

    public void setIcon(String id, ImageIcon icon) {
        if (!objects.containsKey(id)) return;
        objects.get(id).icon = icon;
        buttons.get(id).setIcon(icon);
    }
    public void setToolTipText(String id, String text) {
        if (!objects.containsKey(id)) return;
        objects.get(id).toolTip = text;
        buttons.get(id).setToolTipText(text);
        System.out.println("[tray] " + id + ": " + text);
    }
}
