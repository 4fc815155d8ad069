/*
 * Classifies the device's active network as none, mobile or other, using ConnectivityManager's
 * active NetworkInfo.
 */
package app.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkChecker {

    /** 0: no connection, 1: mobile network, 2: any other connection (wifi, ethernet). */
    public int connectionType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // A network that exists but is not connected yet also counts as no connection.
        if (info == null || !info.isConnected()) return 0;
        return info.getType() == ConnectivityManager.TYPE_MOBILE ? 1 : 2;
    }
}
