// Stand-in for android.support.multidex (multidex, not served on Maven Central): the base
// application class. The app runs from one dex here, so it is a plain Application.
package android.support.multidex;

import android.app.Application;

public class MultiDexApplication extends Application {
}
