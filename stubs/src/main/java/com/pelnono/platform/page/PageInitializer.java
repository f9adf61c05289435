// Stand-in for the host platform's hook that fills a new page of a page type.
package com.pelnono.platform.page;

public interface PageInitializer {
    void initializeData(Page newPage, String type, Object initData) throws Exception;
}
