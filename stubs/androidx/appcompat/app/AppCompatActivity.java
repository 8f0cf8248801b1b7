package androidx.appcompat.app;

import android.app.Activity;

/**
 * Stand-in for AppCompat's AppCompatActivity, a plain Activity: AppCompat doesn't resolve as it
 * comes (its POM names AARs as jars) and needs its own themes and R compiled into the app.
 */
public class AppCompatActivity extends Activity {
}
