// Stand-in for the Reprint fingerprint library (not served by a registry): why a touch failed.
package com.github.ajalt.reprint.core;

public enum AuthenticationFailureReason {
    NO_HARDWARE,
    NO_FINGERPRINTS_REGISTERED,
    AUTHENTICATION_FAILED
}
