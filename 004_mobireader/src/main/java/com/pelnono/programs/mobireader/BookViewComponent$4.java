package com.pelnono.programs.mobireader;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Font menu action: the selected item's action command is used as the font family name.
 */
class BookViewComponent$4 extends AbstractAction {
    private final BookViewComponent.FontPopupAction fontPopupAction;


    BookViewComponent$4(BookViewComponent.FontPopupAction fontPopupAction) {
        this.fontPopupAction = fontPopupAction;
    }


    public void actionPerformed(ActionEvent ae) {
        fontPopupAction.bookView.setFontFamily(ae.getActionCommand());
    }
}
