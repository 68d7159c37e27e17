/* Stand-in for the push SDK's PackageInfoHelper (the SDK itself is not served): the app's package info. */
package util;

import android.content.Context;
import android.content.pm.PackageInfo;

public final class PackageInfoHelper {
    private final Context context;

    private PackageInfoHelper(Context context) {
        this.context = context;
    }

    public static PackageInfoHelper get(Context context) {
        return new PackageInfoHelper(context);
    }

    public PackageInfo getPackageInfo() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }
}
