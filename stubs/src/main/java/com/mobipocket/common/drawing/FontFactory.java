// Stand-in for the e-book engine's font source, implemented by the program's drawing code.
package com.mobipocket.common.drawing;

public interface FontFactory {
    Font getFont(String familyName, int size, boolean bold, boolean italic, boolean underlined);
    String[] getAvailableFamilyNames();
    String getDefaultFamilyName();
    int getDefaultFontSize();
}
