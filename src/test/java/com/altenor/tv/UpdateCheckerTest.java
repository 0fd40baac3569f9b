/*
 * Drives MainActivity against a local HTTP feed to test automatic and manual update checks, the
 * update dialog and its download button. The server is started once per JVM on a free port, and
 * its URL is published in the updateFeed system property; each test then only swaps the shared
 * body. Every action that triggers a check is followed by settle, which waits for the worker and
 * then runs pending main-thread work, so dialogs and toasts exist before the asserts.
 */
package com.altenor.tv;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The feed: the JDK's HttpServer on 127.0.0.1, chunked. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {
  static final String NEWER = "{\"versionCode\":2,\"versionName\":\" 1.1 \",\"message\":\"Faster\"}";
  static HttpServer server;
  static volatile String body; // null: status 500

  static ActivityController<MainActivity> start(String json) throws Exception {
    if (server == null) {
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext("/", x -> {
        // A length of 0 makes the JDK server send the reply chunked; body is volatile because this
        // handler runs on the server's own thread.
        x.sendResponseHeaders(body == null ? 500 : 200, 0);
        if (body != null) x.getResponseBody().write(body.getBytes("UTF-8"));
        x.close();
      });
      server.start();
      System.setProperty("updateFeed", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }
    body = json;
    ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
    settle(c.get());
    return c;
  }

  static void settle(MainActivity a) throws Exception {
    // The worker has one thread, so this empty task finishing proves every task queued before it
    // has finished too.
    a.worker.submit(() -> {}).get();
    shadowOf(getMainLooper()).idle();
  }

  static String checkManually(MainActivity a) throws Exception {
    RoboMenu menu = new RoboMenu(a);
    a.onCreateOptionsMenu(menu);
    assertEquals("Check for updates", menu.getItem(0).getTitle());
    ShadowToast.reset();
    a.onOptionsItemSelected(menu.getItem(0));
    settle(a);
    return ShadowToast.getTextOfLatestToast();
  }

  @Test
  public void automaticCheckRetriesAfterFailureThenWaits12Hours() throws Exception {
    ActivityController<MainActivity> c = start(null);
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    assertNull(ShadowToast.getLatestToast());
    // The failed first check left nothing shown; this resume retries at once, and the resume after
    // it must keep the same dialog, since a success waits before checking again.
    body = NEWER;
    c.pause().resume();
    settle(c.get());
    AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Update available", shadowOf(d).getTitle());
    assertEquals("ALTENOR TV 1.1 is available.\n\nFaster\n\nDownload the update from ALTENOR TV?",
      shadowOf(d).getMessage());
    c.pause().resume();
    settle(c.get());
    assertSame(d, ShadowAlertDialog.getLatestAlertDialog());
  }

  @Test
  public void downloadOpensThePageOrNamesIt() throws Exception {
    MainActivity a = start(NEWER).get();
    AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
    d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    settle(a);
    Intent i = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, i.getAction());
    assertEquals("https://downloads.example/app-download/", i.getDataString());
    // From here an intent with no matching activity fails to start, so the second click takes the
    // fallback that names the page in a toast.
    shadowOf(a.getApplication()).checkActivities(true);
    d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    settle(a);
    assertEquals("Open homepage.example/app-download in your browser.", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void manualCheckReportsEachOutcomeWithoutWaiting() throws Exception {
    MainActivity a = start(null).get();
    assertEquals("Could not check for updates. Try again later.", checkManually(a));
    // 8192 trailing spaces push this otherwise valid body into the network-failure message, while
    // the zero versionCode and the 33-character name below are reported as unavailable.
    body = NEWER + " ".repeat(8192);
    assertEquals("Could not check for updates. Try again later.", checkManually(a));
    body = "{\"versionCode\":0}";
    assertEquals("Update information is unavailable.", checkManually(a));
    body = "{\"versionCode\":2,\"versionName\":\"" + "n".repeat(33) + "\"}";
    assertEquals("Update information is unavailable.", checkManually(a));
    assertFalse(a.prefs.contains("updateCheckedAt"));
    body = "{\"versionCode\":1}";
    assertEquals("You have the latest ALTENOR TV version.", checkManually(a));
    body = NEWER;
    assertNull(checkManually(a));
    assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
  }
}
