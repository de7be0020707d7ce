// Stand-in for AppCompat, which no registry here serves as a jar: a plain framework Activity.
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
