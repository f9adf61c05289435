// Stand-in for the host GUI kit's transfer handler of text fields on the Pepper pad; this host
// is no pad, so Swing's own text transfer is kept.
package com.pelnono.guiutils;

import javax.swing.TransferHandler;

public class TextComponentTransferHandler extends TransferHandler {
}
