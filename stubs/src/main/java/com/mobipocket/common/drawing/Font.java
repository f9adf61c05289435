// Stand-in for the e-book engine's font: the metrics its page layout uses.
package com.mobipocket.common.drawing;

public interface Font {
    int charsWidth(char[] ch, int offset, int length);
    int getBaselinePosition();
    int getHeight();
    int getWhitespaceWidth();
}
