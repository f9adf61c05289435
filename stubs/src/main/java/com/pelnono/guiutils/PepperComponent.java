// Stand-in for the host GUI kit's type of the components a page or the scrapbook holds.
package com.pelnono.guiutils;

public interface PepperComponent {
}
