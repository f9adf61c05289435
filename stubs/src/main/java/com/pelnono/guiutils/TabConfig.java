// Stand-in for the host GUI kit's tab look (read by TabConfigHelper): the colour of a tab's text.
package com.pelnono.guiutils;

import java.awt.Color;

public class TabConfig {
    private final Color textColor;

    public TabConfig(Color textColor) { this.textColor = textColor; }
    public Color getTextColor() { return textColor; }
}
