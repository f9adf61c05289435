// Stand-in for the host platform's address cache: the mail addresses seen, for completion.
package com.pelnono.platform.program;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.mail.Address;

public class AddressCache {
    private final Set<String> addresses = new LinkedHashSet<>();

    public synchronized void update(Address[] seen) {
        if (seen == null) return;
        for (Address a : seen) addresses.add(a.toString());
    }
}
