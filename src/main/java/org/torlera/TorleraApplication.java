/*
 * Installs MultiDex support as the application attaches its base context, after the superclass has
 * set it.
 */
package org.torlera;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

public class TorleraApplication extends Application {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }
}
