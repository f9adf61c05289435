// Stand-in for the host GUI kit's card panel: named panels, one shown at a time.
package com.pelnono.guiutils;

import java.awt.CardLayout;
import java.awt.Component;

import javax.swing.JPanel;

public class PepperCardPanel extends JPanel {
    private final CardLayout cards = new CardLayout();
    private String currentCardName;

    public PepperCardPanel() {
        setLayout(cards);
    }
    public void addPanel(Component c, String name) {
        add(c, name);
        if (currentCardName == null) currentCardName = name;
    }
    public void showPanel(String name) {
        cards.show(this, name);
        currentCardName = name;
    }
    public String getCurrentCardName() { return currentCardName; }
}
