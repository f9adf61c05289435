// Stand-in for the host GUI kit's services (status line, progress bar, busy animation, window).
package com.pelnono.guiutils;

import javax.swing.ImageIcon;
import javax.swing.JFrame;

import com.pelnono.platform.media.MediaListener;
import com.pelnono.platform.program.AbstractPepperProgram;

import modelobjects.framework.threads.CancellableThread;

public interface GuiServicesProvider {
    void writeStatus(String msg);
    void writeStatus(String msg, boolean error, boolean beep);
    void animate(boolean on, boolean status);
    CancellableThread showProgressBar(Runnable task, String title, boolean cancellable);
    CancellableThread showProgressBar(Runnable task, String title, boolean cancellable, boolean modal);
    void setProgressBarIndeterminate(boolean indeterminate);
    void setProgressBarValue(int value);
    void setProgressBarMax(int max);
    JFrame getMainFrame();
    AbstractPepperProgram getVisibleProgram();
    void hideProgressBar(boolean done);
    /** The host's player controls, told of each media player's events. */
    MediaListener getMediaListener();
    void powerSleepOff(boolean off);
    void powerSaveOff(boolean off);
    PepperSystemTray getSystemTray();
    void playSound(String name);
    /** Marks a program that is not in front as having news. */
    void blinkFlag(String packageId);
    /** Blinks the window's icon with the given one. */
    void blinkFrame(ImageIcon icon);
    void showWebPage(AbstractPepperProgram program, String url, String target);
}
