package com.pelnono.programs.music;

/**
 * A Task which refreshes the current page
 */
class PageRefreshTask implements Runnable {

    private final MusicLibrary.RestoreAction restoreAction;

    /**
     * Creates the task for the given restore action.
     */
    PageRefreshTask(MusicLibrary.RestoreAction restoreAction) {
        this.restoreAction = restoreAction;
    }

    public void run() {
        // Refreshes whichever page is current when the task runs, not when it was created.
        restoreAction.library.refreshCurrentPage();
    }
}
