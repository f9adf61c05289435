// Stand-in for the host GUI kit's copy/paste helpers. This host has no scrapbook, so there are
// no pepper components to paste from.
package com.pelnono.guiutils;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

public class CopyPasteUtils {
    public static List getPepperComponentPasteSources(Component target) { return new ArrayList(); }
}
