package f;

import android.app.Activity;

/**
 * Stand-in for the app-compat library's Activity base class, kept under its minified name: a plain
 * android.app.Activity.
 */
public class k_2 extends Activity {
}
