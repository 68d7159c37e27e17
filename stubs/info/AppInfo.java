/* Stand-in for the push SDK's AppInfo (the SDK itself is not served): the app's channel from its manifest meta-data. */
package info;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public final class AppInfo {
    private AppInfo() {}

    public static String getChannel(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData == null ? null : info.metaData.getString("CHANNEL");
        } catch (Exception e) {
            return null;
        }
    }
}
