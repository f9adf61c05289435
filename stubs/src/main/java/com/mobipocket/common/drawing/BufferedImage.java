// Stand-in for the e-book engine's off-screen image type (the engine draws on screen directly).
package com.mobipocket.common.drawing;

public interface BufferedImage {
}
