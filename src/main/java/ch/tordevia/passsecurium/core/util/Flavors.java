/*
 * Build flavor names that are matched against BuildConfig.FLAVOR, for example LITE in CipherUtil.
 */
package ch.tordevia.passsecurium.core.util;

public class Flavors {
    public static final String FULL = "full";
    public static final String ABO = "abo";
    public static final String LITE = "lite";
    public static final String ENTERPRISE = "enterprise";
}
