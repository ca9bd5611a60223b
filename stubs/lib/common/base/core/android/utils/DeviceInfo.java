package lib.common.base.core.android.utils;

import android.os.Build;

/**
 * Stand-in for the maker's device information utility, which no registry serves.
 */
public final class DeviceInfo {

    private DeviceInfo() {
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }
}
