// Stand-in for the Reprint fingerprint library (not served by a registry). A fingerprint reader is
// a device, so this reader exists only when a run or test says so through system properties:
//   reprint.hardware=true    a reader is present
//   reprint.registered=true  a fingerprint is registered
//   reprint.touch=success    the next touch authenticates; any other value fails with that text
// Without reprint.touch, authenticate waits for a touch that never comes.
package com.github.ajalt.reprint.core;

import android.content.Context;

public class Reprint {

    public static void initialize(Context context) {
    }

    public static boolean isHardwarePresent() {
        return Boolean.getBoolean("reprint.hardware");
    }

    public static boolean hasFingerprintRegistered() {
        return isHardwarePresent() && Boolean.getBoolean("reprint.registered");
    }

    public static void authenticate(AuthenticationListener listener) {
        String touch = System.getProperty("reprint.touch");
        if (!isHardwarePresent()) {
            listener.onFailure(AuthenticationFailureReason.NO_HARDWARE, true, null, 0, 0);
        } else if (!hasFingerprintRegistered()) {
            listener.onFailure(AuthenticationFailureReason.NO_FINGERPRINTS_REGISTERED, true, null, 0, 0);
        } else if ("success".equals(touch)) {
            listener.onSuccess(0);
        } else if (touch != null) {
            listener.onFailure(AuthenticationFailureReason.AUTHENTICATION_FAILED, false, touch, 0, 0);
        }
    }
}
