// Stand-in for the e-book engine's size type.
package com.mobipocket.common.drawing;

public class Dimension {
    public int width;
    public int height;

    public Dimension() {
    }
    public Dimension(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
