package com.pelnono.programs.mobireader;

import com.mobipocket.common.library.reader.BookViewManager;

class BookViewComponent$3 extends BookViewComponent.ViewAction {
    private final BookViewComponent bookView;


    BookViewComponent$3(BookViewComponent bookView, String x0) {
        bookView.super(x0);
        this.bookView = bookView;

    }


    /**
     * Moves one page forward and always returns true, even on the last page.
     */
    public boolean changeView(BookViewManager viewManager) {
        viewManager.navigator.nextPage();
        return true;
    }
}
