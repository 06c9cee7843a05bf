/*
 * Starts Metrix in onCreate before any activity runs, since every later Metrix call needs it.
 */
package ir.syrorix.studio;

import android.app.Application;

import ir.dorravo.Metrix;

/** Created by Android before any activity: starts the bundled analytics SDK with the app's Context. */
public class StudioApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Metrix.initialize(this);
    }
}
