// Stand-in for the Linphone SDK's Factory (no registry here serves the SDK): only what the app calls.
package org.linphone.core;

public class Factory {
    private static final Factory INSTANCE = new Factory();

    public static Factory instance() {
        return INSTANCE;
    }

    public Core createCore(String configPath, String factoryConfigPath, Object systemContext) {
        return new Core();
    }

    public Address createAddress(String addr) {
        return new Address(addr);
    }

    public AuthInfo createAuthInfo(String username, String userid, String passwd, String ha1, String realm, String domain) {
        return new AuthInfo();
    }
}
