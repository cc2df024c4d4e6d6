/*
 * Shared Activity superclass whose one helper passes getLastNonConfigurationInstance through under
 * another name, giving null when nothing was retained.
 */
package unnamed;

import android.app.Activity;

/**
 * The app's screens. What an activity hands on across a configuration change, through
 * onRetainNonConfigurationInstance, is read back in the new instance with getRetainedInstance.
 */
public class BaseActivity extends Activity {
    public Object getRetainedInstance() {
        return getLastNonConfigurationInstance();
    }
}
