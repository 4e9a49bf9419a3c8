// Stand-in for the Linphone SDK's Log: hands its messages on to Android's log.
package org.linphone.core.tools;

public class Log {
    public static void i(Object... objects) {
        StringBuilder message = new StringBuilder();
        for (Object object : objects) {
            message.append(object);
        }
        android.util.Log.i("Linphone", message.toString());
    }
}
