package androidx.appcompat.app;

import android.app.Activity;

/**
 * Stand-in for androidx appcompat's AppCompatActivity, which no registry here serves. The project
 * calls only Activity's own members on it.
 */
public class AppCompatActivity extends Activity {
}
