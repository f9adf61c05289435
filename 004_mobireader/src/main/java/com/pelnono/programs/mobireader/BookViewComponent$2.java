package com.pelnono.programs.mobireader;

import com.mobipocket.common.library.reader.BookViewManager;

class BookViewComponent$2 extends BookViewComponent.ViewAction {
    private final BookViewComponent bookView;


    BookViewComponent$2(BookViewComponent bookView, String x0) {
        bookView.super(x0);
        this.bookView = bookView;

    }


    /**
     * Moves one page back and always returns true, whether or not an earlier page exists.
     */
    public boolean changeView(BookViewManager viewManager) {
        viewManager.navigator.previousPage();
        return true;
    }
}
