/*
 * Hosts the update checker: onCreate builds it, every onResume calls check(false) and the one menu
 * item calls check(true). The worker, prefs and destroyed flag are package-visible; onDestroy sets
 * the flag before shutting the single-thread worker down.
 */
package com.altenor.tv;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The launcher activity; it runs the update checks. */
public final class MainActivity extends Activity {
  boolean destroyed = false;
  SharedPreferences prefs;
  final ExecutorService worker = Executors.newSingleThreadExecutor();
  UpdateChecker updates;

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    prefs = getPreferences(MODE_PRIVATE);
    updates = new UpdateChecker(this);
  }

  @Override
  protected void onResume() {
    super.onResume();
    updates.check(false);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    menu.add("Check for updates");
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    updates.check(true);
    return true;
  }

  @Override
  protected void onDestroy() {
    destroyed = true;
    worker.shutdown();
    super.onDestroy();
  }

  /**
   * Falls back to 0 when the package info can't be read, so any failure yields the lowest possible
   * version code.
   */
  int appVersionCode() {
    try {
      return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
    } catch (Exception e) {
      return 0;
    }
  }
}
