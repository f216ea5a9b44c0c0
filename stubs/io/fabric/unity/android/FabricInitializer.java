// Stand-in for Fabric's Unity initializer (an analytics service): it only logs that it was set up.
package io.fabric.unity.android;

import android.content.Context;
import android.util.Log;

public class FabricInitializer {

    public enum Caller { Android }

    public static void initializeFabric(Context context, Caller caller) {
        Log.i("Fabric", "initialized by " + caller + " for " + context.getPackageName());
    }
}
