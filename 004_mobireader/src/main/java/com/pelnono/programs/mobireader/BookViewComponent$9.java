package com.pelnono.programs.mobireader;

import com.mobipocket.common.library.reader.BookViewManager;

import javax.swing.JOptionPane;

class BookViewComponent$9 extends BookViewComponent.ViewAction {
    private final BookViewComponent bookView;


    BookViewComponent$9(BookViewComponent bookView, String x0) {
        bookView.super(x0);
        this.bookView = bookView;

    }


    /**
     * showInputDialog returns null on cancel, so false means no note was added. An empty entry is
     * still saved as a note.
     */
    public boolean changeView(BookViewManager viewManager) {
        String note = JOptionPane.showInputDialog(bookView, "Enter a note", "Mobipocket Reader", JOptionPane.INFORMATION_MESSAGE);
        if (note != null) {
            viewManager.annotations.addNote(note);
            return true;
        } else {
            return false;
        }
    }
}
