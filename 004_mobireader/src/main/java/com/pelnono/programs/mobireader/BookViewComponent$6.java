package com.pelnono.programs.mobireader;

import com.mobipocket.common.library.reader.BookViewManager;

class BookViewComponent$6 extends BookViewComponent.ViewAction {
    private final BookViewComponent bookView;


    BookViewComponent$6(BookViewComponent bookView, String x0) {
        bookView.super(x0);
        this.bookView = bookView;

    }


    /**
     * Jumps to the first page and always returns true, whatever the current position.
     */
    public boolean changeView(BookViewManager viewManager) {
        viewManager.navigator.firstPage();
        return true;
    }
}
