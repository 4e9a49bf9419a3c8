// Stand-in for the Linphone SDK's CoreListenerStub: the core's listener, with the callback the app uses.
package org.linphone.core;

public class CoreListenerStub {
    public void onRegistrationStateChanged(Core core, ProxyConfig proxyConfig, RegistrationState state, String message) {
    }
}
