/*
 * Runs GetElectricityService against StandInHttpServer on port 8081. One test checks the battery
 * percentage. The others serve a ver.json whose verCode of 2 must bring an update offer and 1
 * none, then follow the download of Smartwifi.apk into filesDir and the certificate comparison
 * that decides between the installer intent and the downloadError alert.
 */
package hangzhou.kankun;

import static hangzhou.kankun.MainLooper.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import hangzhou.kankun.am.R;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class GetElectricityServiceTest {
	private StandInHttpServer server;
	private final byte[] apk;

	public GetElectricityServiceTest() throws Exception {
		// Needs the build's target/resources.ap_; its bytes are both the served Smartwifi.apk and
		// the archive's Signature.
		apk = Files.readAllBytes(Paths.get("target/resources.ap_"));
	}

	@After
	public void tearDown() {
		if (server != null) {
			server.close();
		}
	}

	@Test
	public void keepsTheBatteryLevel() {
		GetElectricityService service = Robolectric.buildService(GetElectricityService.class).create().startCommand(0, 1).get();
		// A level of 45 on a scale of 50 must be kept as 90 percent; the broadcast is delivered
		// only when the main looper idles.
		service.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45).putExtra("scale", 50));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(90, GetElectricityService.nowElectricity);
	}

	/**
	 * Serves verCode and the archive, and gives the phone's package manager the archive's
	 * certificate and the installed app's, then starts the service.
	 */
	private GetElectricityService offer(String verCode, Signature installed) throws Exception {
		server = new StandInHttpServer()
				.serve("/android/ver.json", ("{\"verCode\":\"" + verCode + "\",\"verName\":\"2.0\"}").getBytes())
				.serve("/android/Smartwifi.apk", apk);
		// The package manager reports the apk's own certificate for the downloaded file's path and
		// the installed certificate for this app, so the service compares exactly these two.
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		PackageInfo archive = new PackageInfo();
		archive.signatures = new Signature[] {new Signature(apk)};
		pm.setPackageArchiveInfo(new File(RuntimeEnvironment.getApplication().getFilesDir(), "Smartwifi.apk").getPath(), archive);
		pm.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).signatures = new Signature[] {installed};
		// The version check runs off the main thread, so callers wait with await.
		return Robolectric.buildService(GetElectricityService.class).create().startCommand(0, 1).get();
	}

	/** Waits for the offer of a new version and taps its update button. */
	private void update(GetElectricityService service) throws Exception {
		// The offer appears only after the worker has fetched ver.json.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(service.getString(R.string.findNewVersion), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowDialog.getShownDialogs().contains(service.pBar));
	}

	@Test
	public void newerVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
		GetElectricityService service = offer("2", new Signature(apk));
		update(service);
		// The installer intent comes only after the download and the certificate check have
		// finished off the main thread.
		await(() -> shadowOf(service).peekNextStartedActivity() != null);
		Intent install = shadowOf(service).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File file = new File(service.getFilesDir(), "Smartwifi.apk");
		assertEquals(file.getPath(), install.getData().getPath());
		assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
		assertEquals(100, service.pBar.getProgress());
		assertFalse(service.pBar.isShowing());
	}

	@Test
	public void otherCertificatesShowTheDownloadError() throws Exception {
		// A certificate unlike the archive's, so the comparison fails after the download.
		GetElectricityService service = offer("2", new Signature("0102"));
		update(service);
		await(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
				.equals(service.getString(R.string.downloadError)));
		assertNull(shadowOf(service).getNextStartedActivity());
		assertFalse(service.pBar.isShowing());
	}

	@Test
	public void sameVersionOffersNothing() throws Exception {
		// Here nothing appears that could be awaited. Once ver.json has been requested, the test
		// sleeps half a second for the worker to finish, then runs what it posted before checking
		// that no dialog came.
		offer("1", new Signature(apk));
		await(() -> server.requests.contains("/android/ver.json"));
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
