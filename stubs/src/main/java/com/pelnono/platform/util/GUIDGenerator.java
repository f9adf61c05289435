// Stand-in for the host platform's GUID generator (ids that are safe in a file name).
package com.pelnono.platform.util;

import java.util.UUID;

public class GUIDGenerator {
    public static String generateGUID() { return UUID.randomUUID().toString(); }
}
