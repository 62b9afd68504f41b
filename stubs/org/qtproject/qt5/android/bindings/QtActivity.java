/* Stand-in for Qt for Android's QtActivity, the host that loads the app's C++ side.
   Qt is not rebuilt here: a plain Activity covers what NotificationClient overrides. */
package org.qtproject.qt5.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity
{
}
