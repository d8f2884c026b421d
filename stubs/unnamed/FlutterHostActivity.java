/*
 * Flutter engine stand-in: the activity that hosts the Flutter screen. No renderer runs here, so
 * its screen stays plain.
 */
package unnamed;

import android.app.Activity;

public class FlutterHostActivity extends Activity {
}
