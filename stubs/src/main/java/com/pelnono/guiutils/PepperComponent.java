// Stand-in for the host GUI kit's type of the components a user collects in the scrapbook.
package com.pelnono.guiutils;

public interface PepperComponent {
}
