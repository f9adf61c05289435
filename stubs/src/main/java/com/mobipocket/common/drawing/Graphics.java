// Stand-in for the e-book engine's drawing surface, implemented by the program's drawing code.
package com.mobipocket.common.drawing;

public interface Graphics {
    void drawImage(Image img, int x, int y);
    void drawText(char[] chars, int offset, int length, int x, int y, int width);
    void fillRect(int x, int y, int width, int height);
    void setFont(Font font);
    void setColor(int rgb);
}
