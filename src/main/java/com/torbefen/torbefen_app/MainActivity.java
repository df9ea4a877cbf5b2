package com.torbefen.torbefen_app;

import android.app.Activity;

/**
 * Stands for the app's own screens (login and sync), which are not part of this source; the
 * widgets open it on tap.
 */
public class MainActivity extends Activity {
}
