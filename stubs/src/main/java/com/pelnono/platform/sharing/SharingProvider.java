// Stand-in for the host platform's package sharing: a shared package offered in a pepper:// link
// is not fetched here; the request is printed.
package com.pelnono.platform.sharing;

public class SharingProvider {
    public void acceptPackage(String requestId) {
        System.out.println("[sharing] accept package " + requestId);
    }
}
