package com.pelnono.programs.mobireader;

import com.mobipocket.common.library.reader.BookViewManager;

class BookViewComponent$1 extends BookViewComponent.ViewAction {
    private final BookViewComponent bookView;


    BookViewComponent$1(BookViewComponent bookView, String x0) {
        bookView.super(x0);
        this.bookView = bookView;

    }


    /**
     * Steps back in navigation history; returns false and does nothing when there is no earlier
     * position.
     */
    public boolean changeView(BookViewManager viewManager) {
        if (viewManager.navigator.isBackPossible()) {
            viewManager.navigator.back();
            return true;
        }
        return false;
    }
}
