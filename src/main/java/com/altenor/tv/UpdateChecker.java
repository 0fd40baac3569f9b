/*
 * Fetches a small JSON update feed on the activity's background worker, then compares its version
 * code with the installed one on the UI thread and offers a download dialog. The busy flag is set
 * before the background task and cleared on the UI thread, so only one check runs at a time.
 * Automatic checks are throttled by a timestamp kept in the activity's preferences. Manual checks
 * skip the throttle and report failures with toasts.
 */
package com.altenor.tv;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/** Checks the update feed for a newer ALTENOR TV Android package. */
final class UpdateChecker {
  private static final String FEED = System.getProperty("updateFeed", "https://downloads.example/app-download/update.json");
  private static final String DOWNLOAD = "https://downloads.example/app-download/";
  /**
   * Automatic checks made within this many milliseconds of the stored timestamp are skipped.
   */
  private static final long INTERVAL = 43_200_000L; // 12 hours

  final MainActivity app;
  boolean busy = false;

  UpdateChecker(MainActivity app) {
    this.app = app;
  }

  void check(boolean manual) {
    if (busy || app.destroyed) return;
    final long now = System.currentTimeMillis();
    // The stored timestamp defaults to 0, so the first automatic check always runs.
    if (!manual && now - app.prefs.getLong("updateCheckedAt", 0L) < INTERVAL) return;
    busy = true;
    app.worker.execute(() -> {
      JSONObject feed = null;
      try {
        final HttpURLConnection c = (HttpURLConnection) new URL(FEED).openConnection();
        c.setConnectTimeout(6000);
        c.setReadTimeout(6000);
        // With redirects off, a redirect answer is not 200 and counts as a failure.
        c.setInstanceFollowRedirects(false);
        try {
          if (c.getResponseCode() != 200) throw new Exception("Update feed unavailable");
          // The declared length is rejected early, but it is -1 when unknown, so the loop below
          // also caps the bytes actually read.
          if (c.getContentLength() > 8192) throw new Exception("Update feed too large");
          try (final InputStream in = c.getInputStream(); final ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            final byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
              out.write(buffer, 0, read);
              if (out.size() > 8192) throw new Exception("Update feed too large");
            }
            feed = new JSONObject(out.toString("UTF-8"));
          }
        } finally {
          c.disconnect();
        }
      } catch (Exception ignored) {
      }
      // Any network, size or JSON failure leaves feed null; it is copied to a final local so the
      // UI lambda can capture it.
      final JSONObject update = feed;
      app.runOnUiThread(() -> {
        // Cleared before the destroyed check so the flag resets even when the result is dropped.
        busy = false;
        if (app.destroyed) return;
        if (update == null) {
          if (manual) Toast.makeText(app, "Could not check for updates. Try again later.", Toast.LENGTH_LONG).show();
          return;
        }
        final int latest = update.optInt("versionCode", 0);
        final String name = update.optString("versionName", "").trim();
        if (latest < 1 || name.length() > 32) {
          if (manual) Toast.makeText(app, "Update information is unavailable.", Toast.LENGTH_LONG).show();
          return;
        }
        // The time is saved only after a valid feed, so a failed check does not delay the next
        // automatic one.
        app.prefs.edit().putLong("updateCheckedAt", System.currentTimeMillis()).apply();
        final int current = app.appVersionCode();
        // If the installed version code is unknown, nothing is shown.
        if (current < 1) return;
        if (latest <= current) {
          if (manual) Toast.makeText(app, "You have the latest ALTENOR TV version.", Toast.LENGTH_LONG).show();
          return;
        }
        String message = update.optString("message", "").trim();
        if (message.length() > 180) message = message.substring(0, 180);
        final String prompt = "ALTENOR TV " + name + " is available."
          + (message.isEmpty() ? "" : "\n\n" + message)
          + "\n\nDownload the update from ALTENOR TV?";
        new AlertDialog.Builder(app)
          .setTitle("Update available")
          .setMessage(prompt)
          .setPositiveButton("Download", (dialog, which) -> {
            try {
              // If no activity can open the link, the catch shows a toast with the address
              // instead.
              app.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(DOWNLOAD)));
            } catch (Exception ignored) {
              Toast.makeText(app, "Open homepage.example/app-download in your browser.", Toast.LENGTH_LONG).show();
            }
          })
          .setNegativeButton("Later", null)
          .show();
      });
    });
  }
}
