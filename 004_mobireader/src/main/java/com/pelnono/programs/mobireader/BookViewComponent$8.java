package com.pelnono.programs.mobireader;

import com.mobipocket.common.library.reader.BookViewManager;

class BookViewComponent$8 extends BookViewComponent.ViewAction {
    private final BookViewComponent bookView;


    BookViewComponent$8(BookViewComponent bookView, String x0) {
        bookView.super(x0);
        this.bookView = bookView;

    }


    /**
     * Adds a bookmark at the current position and always returns true.
     */
    public boolean changeView(BookViewManager viewManager) {
        viewManager.annotations.addBookmark();
        return true;
    }
}
