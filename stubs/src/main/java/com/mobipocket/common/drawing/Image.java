// Stand-in for the e-book engine's image.
package com.mobipocket.common.drawing;

public interface Image {
    int getWidth();
    int getHeight();
}
