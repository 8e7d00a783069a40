/*
 * Stand-in for the device framework's SemSystemProperties (android.os): the sales code is the
 * system property ro.csc.sales_code, empty when unset.
 */
package android.os;

public class SemSystemProperties {
    public static String getSalesCode() {
        return SystemProperties.get("ro.csc.sales_code", "");
    }
}
