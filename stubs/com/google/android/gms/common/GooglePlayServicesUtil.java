// Stand-in for Google Play services' availability check. Play services can't run here (see
// README); this answers from whether the Play services app is installed on the device.
package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.PackageManager;

public final class GooglePlayServicesUtil {
    private static final String PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    public static int isGooglePlayServicesAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo(PLAY_SERVICES_PACKAGE, 0);
            return ConnectionResult.SUCCESS;
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }
}
