// Stand-in for the Linphone SDK's ProxyConfig: one account's registration and its state.
package org.linphone.core;

public class ProxyConfig {
    RegistrationState state = RegistrationState.None;
    boolean registerEnabled;

    public void setIdentityAddress(Address identity) {
    }

    public void setServerAddr(String server) {
    }

    public void enableRegister(boolean enable) {
        registerEnabled = enable;
    }

    public RegistrationState getState() {
        return state;
    }
}
