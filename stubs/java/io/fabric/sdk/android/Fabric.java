package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for the Fabric crash-reporting SDK, which is not served: with() starts nothing and
 * nothing is reported.
 */
public class Fabric {

    public static Fabric with(Context context, Object... kits) {
        // Gives a new instance on each call, unlike Fabric's shared singleton.
        return new Fabric();
    }
}
