// Stand-in for the Linphone SDK's Core, a VoIP engine with a SIP server behind it, neither rebuilt here:
// a proxy config that registers reports Progress, then Ok; a call is kept as the current call.
package org.linphone.core;

import java.util.ArrayList;
import java.util.List;

public class Core {
    private final List<CoreListenerStub> listeners = new ArrayList<>();
    private Call currentCall;

    public void addListener(CoreListenerStub listener) {
        listeners.add(listener);
    }

    public void start() {
    }

    public void addAuthInfo(AuthInfo info) {
    }

    public ProxyConfig createProxyConfig() {
        return new ProxyConfig();
    }

    public void addProxyConfig(ProxyConfig config) {
        if (config.registerEnabled) {
            setState(config, RegistrationState.Progress);
            setState(config, RegistrationState.Ok);
        }
    }

    public void setDefaultProxyConfig(ProxyConfig config) {
    }

    public Call invite(String url) {
        currentCall = new Call(new Address(url));
        return currentCall;
    }

    public Call getCurrentCall() {
        return currentCall;
    }

    private void setState(ProxyConfig config, RegistrationState state) {
        config.state = state;
        for (CoreListenerStub listener : listeners) {
            listener.onRegistrationStateChanged(this, config, state, state.name());
        }
    }
}
