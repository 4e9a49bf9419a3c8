// Stand-in for the Linphone SDK's Call: a call placed by the core.
package org.linphone.core;

public class Call {
    private final Address remoteAddress;

    Call(Address remoteAddress) {
        this.remoteAddress = remoteAddress;
    }

    public Address getRemoteAddress() {
        return remoteAddress;
    }
}
