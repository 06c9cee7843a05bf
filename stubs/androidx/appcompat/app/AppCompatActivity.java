package androidx.appcompat.app;

import android.app.Activity;

/**
 * Stand-in for the app-compat library's Activity base class: a plain android.app.Activity.
 */
public class AppCompatActivity extends Activity {
}
