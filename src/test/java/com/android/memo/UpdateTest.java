/*
 * Drives the update check from the About screen against a local HTTP server from UpdateServer,
 * which serves a temporary folder holding version.txt and a 5000-byte memo.apk. checkAgainst
 * points UpdateManager.UPDATE_URL at that server and presses the update row. One case expects a
 * notice, a progress dialog and an install intent; the other expects only a message on the About
 * screen.
 */
package com.android.memo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ProgressBar;

import com.android.memo.common.UpdateManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import updateserver.UpdateServer;

public class UpdateTest extends MemoTestBase {
	private HttpServer server;
	private AboutUsActivity about;

	/** Serves versionFile and an APK from the update server's stand-in, then checks from About. */
	private void checkAgainst(String versionFile) throws Exception {
		File folder = Files.createTempDirectory("update").toFile();
		Files.write(new File(folder, "version.txt").toPath(), versionFile.getBytes());
		Files.write(new File(folder, "memo.apk").toPath(), new byte[5000]);
		// Port 0 lets the system pick a free port, so the URL below reads the real one from the
		// server.
		server = UpdateServer.start(0, folder);
		// This is a static field, so later checks in this JVM use this server until another test
		// sets it.
		UpdateManager.UPDATE_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		MemoActivity list = launch().get();
		click(list, R.id.title_goto_version);
		about = follow(list, AboutUsActivity.class).get();
		click(about, R.id.version_up_linear);
	}

	/** Runs the main looper until the answer from a background thread has arrived. */
	private static void await(Callable<Boolean> done) throws Exception {
		// At most 500 rounds of a 10 ms sleep, about five seconds; each idle delivers results
		// posted to the main looper.
		for (int i = 0; i < 500 && !done.call(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(done.call());
	}

	@After
	public void stopServer() {
		// stop(0) closes the server at once, without waiting for open exchanges.
		server.stop(0);
	}

	@Test
	public void newerVersionDownloadsApkAndHandsItToInstaller() throws Exception {
		checkAgainst("2\n1.1\n");
		await(() -> ShadowDialog.getLatestDialog() != null);
		Dialog notice = ShadowDialog.getLatestDialog();
		assertTrue(text(notice.getWindow().getDecorView(), R.id.update_version_message)
				.startsWith(string(R.string.string_version_name, "1.1")));
		clickDialog(R.id.update_version_ok);
		Dialog progress = ShadowDialog.getLatestDialog();
		// A different latest dialog shows that OK replaced the notice with the download progress.
		assertTrue(progress != notice);

		await(() -> shadowOf(about).peekNextStartedActivity() != null);
		Intent install = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(install.getData().getPath());
		assertEquals(new File(folder(), "memo.apk"), apk);
		// The served APK is 5000 zero bytes, so equal bytes prove the whole file was written.
		assertArrayEquals(new byte[5000], Files.readAllBytes(apk.toPath()));
		assertEquals(100, ((ProgressBar) progress.findViewById(R.id.progerss)).getProgress());
		assertTrue(!progress.isShowing());
	}

	@Test
	public void noNewerVersionShowsMessage() throws Exception {
		checkAgainst("1\n1.0\n");
		await(() -> text(about.getWindow().getDecorView(), R.id.version_up)
				.equals(string(R.string.new_version_message)));
		// With this version file no dialog opens; only the About text changes.
		assertNull(ShadowDialog.getLatestDialog());
	}
}
