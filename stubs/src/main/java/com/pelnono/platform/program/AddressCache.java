// Stand-in for the host platform's address cache of the mail addresses seen, for completion.
// Nothing in this host completes addresses, so the addresses are not kept.
package com.pelnono.platform.program;

import javax.mail.Address;

public class AddressCache {
    public void update(Address[] seen) {
    }
}
