/*
 * Logs timings at info level: either markStartTime overload records a shared start instant, and
 * each later checkTime logs milliseconds elapsed since the latest mark.
 */
package com.pelnono.programs.photolibrary;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PhotoLibraryHelper {
    static Log log = LogFactory.getLog("com.pelnono.programs.photolibrary");
    /**
     * Static and shared by all callers; it stays 0 until a mark, so checkTime before any mark logs
     * full epoch milliseconds.
     */
    private static long startTime;
    
    public static void markStartTime() {
        startTime = System.currentTimeMillis();
        log.info(">> Start time at: " + startTime);
    }
    
    public static void markStartTime(String msg) {
        startTime = System.currentTimeMillis();
        log.info(">> Start time, " + msg + ": " + startTime);
    }
    
    public static void checkTime(String msg) {
        log.info(">> Time, " + msg + ": " + (System.currentTimeMillis() - startTime));
    }
    
    public static void currentTime() {
        log.info(">> Current time: " + System.currentTimeMillis());
    }

}
