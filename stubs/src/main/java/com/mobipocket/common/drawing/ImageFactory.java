// Stand-in for the e-book engine's image decoder, implemented by the program's drawing code.
// maxsize is the limit on input (negative: none) and the size produced on output.
package com.mobipocket.common.drawing;

public interface ImageFactory {
    Image getImage(byte[] data, Dimension maxsize);
}
