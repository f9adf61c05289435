// Stand-in for the host GUI kit's tab: a title button and a close button. A click fires a
// ChangeEvent from this tab at its PepperTabPanel's listeners; isCloseEvent() tells a close.
// startTimer(true) flashes the tab until it is selected or recoloured.
package com.pelnono.guiutils;

import java.awt.BorderLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.Timer;

public class TabButton extends JPanel {
    final String id;
    final Object data;
    final JButton title;
    private final Timer flasher;
    private boolean closeEvent;

    TabButton(PepperTabPanel panel, String id, String text, Object data) {
        super(new BorderLayout());
        this.id = id;
        this.data = data;
        title = new JButton(text);
        JButton close = new JButton("x");
        close.setMargin(new Insets(0, 2, 0, 2));
        title.addActionListener(e -> panel.clicked(this, false));
        close.addActionListener(e -> panel.clicked(this, true));
        add(title, BorderLayout.CENTER);
        add(close, BorderLayout.EAST);
        flasher = new Timer(500, e -> title.setBackground(title.getBackground() == PepperTabPanel.FLASH ? null : PepperTabPanel.FLASH));
    }
    public boolean isCloseEvent() { return closeEvent; }
    void setCloseEvent(boolean b) { closeEvent = b; }
    public void setTabConfig(TabConfig config) {
        if (config != null) title.setForeground(config.getTextColor());
    }
    public void startTimer(boolean flash) {
        if (flash) flasher.start();
        else stopTimer();
    }
    void stopTimer() {
        flasher.stop();
        title.setBackground(null);
    }
}
