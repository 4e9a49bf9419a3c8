// Stand-in for the Linphone SDK's AuthInfo: the credentials handed to the core, which the stand-in does not check.
package org.linphone.core;

public class AuthInfo {
}
