/*
 * Exercises the update flow on the Robolectric main looper while the check and download threads
 * fetch from a local HTTP server. Each test waits for dialogs by title, clicks their buttons and
 * idles the looper so thread reports land, then asserts on dialogs, the saved file and any started
 * install intent. Waiting is bounded polling, so a stalled flow fails after about ten seconds
 * instead of hanging.
 */
package com.dorletra.android;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Runs against the update-server stand-in (stubs/update-server), which offers versionCode 2; the manifest installs 1. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

	@Test
	public void automaticCheckOffersNewVersionThenDownloadsAndInstalls() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Building the activity starts an automatic check; a newer version yields a cancelable
		// offer with a negative button.
		AlertDialog offer = waitForDialog("检测到新版本", null);
		assertTrue(shadowOf(offer).isCancelable());
		assertEquals("取消", offer.getButton(BUTTON_NEGATIVE).getText().toString());

		click(offer.getButton(BUTTON_POSITIVE));
		ProgressDialog download = downloadDialog();
		Button install = download.getButton(BUTTON_POSITIVE);
		assertEquals("安装", install.getText().toString());
		// The install button stays disabled until the download ends, when progress reads 100.
		waitUntil(install::isEnabled);
		assertEquals(100, download.getProgress());

		// The APK lands in the public Downloads folder under a name carrying the offered version
		// code, byte-identical to the server's file.
		File saved = new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_DOWNLOADS), "dorletra-2.apk");
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/update-server/dorletra-2.apk")),
				Files.readAllBytes(saved.toPath()));
		// No install click comes first, so the finished download itself starts the package
		// installer view for that file.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.fromFile(saved), intent.getData());
		assertEquals("application/vnd.android.package-archive", intent.getType());
	}

	@Test
	public void currentVersionIsSilentAtStartAndSaidOnManualCheck() throws Exception {
		// Making the installed code equal the offered one leaves nothing newer; two idle seconds
		// without any dialog show the automatic check stays silent.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo("com.dorletra.android").versionCode = 2;
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idleFor(2000);
		assertNull(ShadowDialog.getLatestDialog());

		// A manual check on the same state answers with an explicit current-version dialog.
		checkForUpdateFromMenu(activity);
		AlertDialog current = waitForDialog("已经是最新版本", null);
		assertEquals("无需更新！", shadowOf(current).getMessage().toString());
	}

	@Test
	public void manualCheckAfterCancelledDownloadOffersAndDownloadsAgain() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		AlertDialog automatic = waitForDialog("检测到新版本", null);
		click(automatic.getButton(BUTTON_POSITIVE));
		ProgressDialog cancelled = downloadDialog();
		// Cancelling dismisses the progress dialog; the idle lets the stopped download settle
		// before its file is removed, so the next run fetches it anew.
		click(cancelled.getButton(BUTTON_NEGATIVE));
		assertFalse(cancelled.isShowing());
		idleFor(1000);
		new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_DOWNLOADS), "dorletra-2.apk").delete();

		Dialog checking = checkForUpdateFromMenu(activity);
		// Passing the earlier offer keeps it from satisfying the wait; the new offer replaces the
		// checking dialog.
		AlertDialog offer = waitForDialog("检测到新版本", automatic);
		assertFalse(checking.isShowing());
		click(offer.getButton(BUTTON_POSITIVE));
		waitUntil(downloadDialog().getButton(BUTTON_POSITIVE)::isEnabled);
	}

	@Test
	public void forcedUpdateWithWrongChecksumInstallsNothingAndIsOfferedAgain() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		AlertDialog forced = offerForcedUpdate(activity, "version-forced-bad-checksum.json");
		// A forced offer cannot be cancelled and hides its negative button.
		assertFalse(shadowOf(forced).isCancelable());
		assertEquals(View.GONE, forced.getButton(BUTTON_NEGATIVE).getVisibility());

		click(forced.getButton(BUTTON_POSITIVE));
		ProgressDialog download = downloadDialog();
		// After a full download with a wrong checksum comes a new non-cancelable offer, with no
		// install intent, install still disabled and the progress dialog closed.
		waitUntil(() -> download.getProgress() == 100);
		assertFalse(shadowOf(waitForDialog("检测到新版本", download)).isCancelable());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(download.getButton(BUTTON_POSITIVE).isEnabled());
		assertFalse(download.isShowing());
	}

	@Test
	public void forcedUpdateWhoseDownloadFailsIsOfferedAgain() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		click(offerForcedUpdate(activity, "version-forced-missing-file.json").getButton(BUTTON_POSITIVE));
		ProgressDialog download = downloadDialog();
		// A missing file fails the download, closes its dialog and brings the forced offer back.
		assertFalse(shadowOf(waitForDialog("检测到新版本", download)).isCancelable());
		assertFalse(download.isShowing());
	}

	/** Refuses the automatic offer, then checks this version file of the update server; returns its forced offer. */
	private static AlertDialog offerForcedUpdate(MainActivity activity, String versionFile) throws InterruptedException {
		AlertDialog automatic = waitForDialog("检测到新版本", null);
		click(automatic.getButton(BUTTON_NEGATIVE));
		assertFalse(automatic.isShowing());
		// A second Update reads the given version file and checks as if automatic; its offer is
		// the one returned.
		new Update(activity, "http://localhost:8000/" + versionFile).check(Update.CheckType.Automatic);
		return waitForDialog("检测到新版本", automatic);
	}

	/** Clicks a dialog's button; the dialog hands the click on through the main looper. */
	private static void click(Button button) {
		button.performClick();
		// Without this idle the posted click handler would not run before the next assertion.
		shadowOf(getMainLooper()).idle();
	}

	/** Clicks the menu's check-for-update item; returns the progress dialog that shows at once. */
	private static Dialog checkForUpdateFromMenu(MainActivity activity) {
		assertTrue(activity.getWindow().performPanelIdentifierAction(
				Window.FEATURE_OPTIONS_PANEL, R.id.action_check_for_update, 0));
		// The menu action shows the checking dialog synchronously, so it is already the latest
		// dialog.
		Dialog checking = ShadowDialog.getLatestDialog();
		assertTrue(checking.isShowing());
		assertEquals("正在检测新版本", shadowOf(checking).getTitle().toString());
		return checking;
	}

	/** The progress dialog shown last; an offer after a failed download may already stand over it. */
	private static ProgressDialog downloadDialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Searches newest to oldest; with no progress dialog shown the index drops below zero and
		// get throws.
		for (int i = shown.size() - 1; ; i--)
			if (shown.get(i) instanceof ProgressDialog)
				return (ProgressDialog) shown.get(i);
	}

	/** Idles the main looper until a dialog other than 'before', with this title, shows. */
	private static AlertDialog waitForDialog(String title, Dialog before) throws InterruptedException {
		waitUntil(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			// Requiring a different, showing dialog skips an offer still latest from before;
			// String.valueOf turns a null title into text.
			return d != null && d != before && d.isShowing()
					&& title.equals(String.valueOf(shadowOf(d).getTitle()));
		});
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Idles the main looper for a while, so that what a thread would report has time to arrive. */
	private static void idleFor(int millis) throws InterruptedException {
		// Rounds of 20 ms: 2000 gives 100 idle-and-sleep rounds, and a remainder below 20 is
		// dropped.
		for (int i = 0; i < millis / 20; i++) {
			shadowOf(getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** Idles the main looper while the check and the download threads report, for ten seconds at most. */
	private static void waitUntil(BooleanSupplier done) throws InterruptedException {
		// 500 rounds of 20 ms sleep make the ten seconds; the last check passes a condition met on
		// the final idle and fails otherwise.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(done.getAsBoolean());
	}
}
