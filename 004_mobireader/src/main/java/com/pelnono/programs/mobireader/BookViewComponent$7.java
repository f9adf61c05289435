package com.pelnono.programs.mobireader;

import com.mobipocket.common.library.reader.BookViewManager;

class BookViewComponent$7 extends BookViewComponent.ViewAction {
    private final BookViewComponent bookView;


    BookViewComponent$7(BookViewComponent bookView, String x0) {
        bookView.super(x0);
        this.bookView = bookView;

    }


    /**
     * Opens the table of contents and always returns true.
     */
    public boolean changeView(BookViewManager viewManager) {
        viewManager.navigator.gotoTOC();
        return true;
    }
}
