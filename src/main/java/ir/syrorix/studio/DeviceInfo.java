/*
 * Reads device facts for logging and returns "" instead of failing when a value can't be read.
 */
package ir.syrorix.studio;

import android.content.Context;
import android.os.Build;

/** Device facts that PaymentActivity logs with each outcome. */
final class DeviceInfo {

    private DeviceInfo() {}

    /** The MIUI version name, or "" off MIUI. */
    static String miuiVersion() {
        // Calls SystemProperties.get(key, "") reflectively; any error, including a missing class
        // or method, also falls back to "".
        try {
            // SystemProperties is hidden from apps, so it is reached by reflection.
            Object v = Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class, String.class)
                    .invoke(null, "ro.miui.ui.version.name", "");
            return v == null ? "" : (String) v;
        } catch (Throwable t) {
            return "";
        }
    }

    static String manufacturer() {
        return Build.MANUFACTURER;
    }

    static int sdkInt() {
        return Build.VERSION.SDK_INT;
    }

    /** The store's version name, or "" when it is not installed. */
    static String storeVersion(Context context) {
        try {
            // getPackageInfo throws when the package named by StoreConfig.PACKAGE is absent, and
            // versionName may be null; both cases map to "".
            String v = context.getPackageManager()
                    .getPackageInfo(StoreConfig.PACKAGE, 0).versionName;
            return v == null ? "" : v;
        } catch (Throwable t) {
            return "";
        }
    }
}
