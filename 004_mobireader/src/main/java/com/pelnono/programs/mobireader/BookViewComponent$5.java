package com.pelnono.programs.mobireader;

import java.awt.Component;

import javax.swing.JMenuItem;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Before the font popup shows, this disables the item for the current default font so it can't be
 * picked again.
 */
class BookViewComponent$5 implements PopupMenuListener {
    private final BookViewComponent.FontPopupAction fontPopupAction;


    BookViewComponent$5(BookViewComponent.FontPopupAction fontPopupAction) {
        this.fontPopupAction = fontPopupAction;
    }


    public void popupMenuWillBecomeVisible(PopupMenuEvent evt) {
        String currentName = fontPopupAction.bookView.settings.getDefaultFontName();
        Component[] items = fontPopupAction.popup.getComponents();
        for (int i = 0; i < items.length; i++) {
            // Only menu items are checked; separators and other components are skipped.
            if (items[i] instanceof JMenuItem) {
                JMenuItem item = (JMenuItem) items[i];
                item.setEnabled(!item.getActionCommand().equals(currentName));
            }
        }
    }


    public void popupMenuWillBecomeInvisible(PopupMenuEvent evt) {
    }


    public void popupMenuCanceled(PopupMenuEvent evt) {
    }
}
