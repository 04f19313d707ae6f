/*
 * Runs ProtectService against StandInPlug on loopback. protect opens DeviceActivity for the plug,
 * taps the toggle and starts the service from the intent that the toggle produced; battery
 * broadcasts then decide the outcome. A full battery while charging must bring one confirmed
 * close, then clear protection and stop the service. Charging below that only confirms the
 * setting, and unplugging ends protection with an alert.
 */
package hangzhou.kankun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static hangzhou.kankun.MainLooper.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import custom.CustomDialog2;

import hangzhou.kankun.am.R;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ProtectServiceTest {
	private StandInPlug plug;
	private DeviceActivity activity;

	@Before
	public void setUp() throws Exception {
		plug = new StandInPlug("AA:BB:CC:DD:EE:FF", "secret");
		// A static field, so it carries over between tests and is set again before each one.
		ProtectService.isInfo = true;
	}

	@After
	public void tearDown() {
		plug.close();
	}

	/** Opens the device screen, taps the toggle on and creates the ProtectService it started. */
	private ProtectService protect(boolean direct) {
		Intent device = new Intent().putExtra("mac", plug.mac).putExtra("dev_word", plug.password)
				.putExtra("dev_ip", "127.0.0.1").putExtra("dev_port", "" + plug.port()).putExtra("direct", direct);
		activity = Robolectric.buildActivity(DeviceActivity.class, device).setup().get();
		DeviceActivity.button_protect.performClick();
		// The first started service is GetElectricityService from onCreate; the second is the
		// toggle's ProtectService, which carries the launch extras.
		shadowOf(activity).getNextStartedService();
		Intent started = shadowOf(activity).getNextStartedService();
		return Robolectric.buildService(ProtectService.class, started).create().startCommand(0, 1).get();
	}

	private void battery(int level, int plugged) {
		// Scale 100 makes level the percentage; plugged 2 is BatteryManager.BATTERY_PLUGGED_USB,
		// and 0 means running on battery.
		activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level)
				.putExtra("scale", 100).putExtra("plugged", plugged));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String alertMessage() throws InterruptedException {
		// Exactly one dialog may have been shown, so a repeated alert fails here.
		await(() -> ShadowDialog.getLatestDialog() instanceof CustomDialog2);
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		Dialog dialog = ShadowDialog.getLatestDialog();
		return ((TextView) dialog.findViewById(R.id.message)).getText().toString();
	}

	@Test
	public void directPathSwitchesThePlugOffWhenTheBatteryIsFull() throws Exception {
		ProtectService service = protect(true);
		battery(99, 2);
		// At 99% the text and the toggle change at once on the main thread, without waiting for
		// the plug.
		assertEquals(activity.getString(R.string.batteryLevel) + "：99%", DeviceActivity.showNowElectricity.getText().toString());
		assertFalse(DeviceActivity.button_protect.isChecked());
		await(() -> shadowOf(service).isStoppedBySelf());
		// The plug records a command only on confirmation, so this single entry shows that the
		// code round trip worked.
		assertEquals(Arrays.asList("lan_phone close"), plug.commands);
		assertFalse(ProtectService.isProtect);
	}

	@Test
	public void shortRepliesAreSkippedAndThePlugIsAskedAgain() throws Exception {
		// The first queued reply has only two fields and the second is a bare confirm with no
		// code; both must be passed over and the request sent again.
		plug.replies.add("lan_device%" + plug.mac);
		plug.replies.add("lan_device%" + plug.mac + "%" + plug.password + "%confirm%rack");
		ProtectService service = protect(true);
		battery(99, 2);
		await(() -> shadowOf(service).isStoppedBySelf());
		assertEquals(Arrays.asList("lan_phone close"), plug.commands);
	}

	@Test
	public void serverPathSwitchesThePlugOffThroughTheServer() throws Exception {
		ProtectService service = protect(false);
		battery(99, 2);
		await(() -> shadowOf(service).isStoppedBySelf());
		// With direct false, the plug must see the wan_phone form of the command.
		assertEquals(Arrays.asList("wan_phone close"), plug.commands);
		assertFalse(DeviceActivity.button_protect.isChecked());
	}

	@Test
	public void chargerInShowsSetSuccessOnceAndSendsNothing() throws Exception {
		protect(true);
		battery(50, 2);
		battery(60, 2);
		assertEquals(activity.getString(R.string.setSuccess), alertMessage());
		assertTrue(ProtectService.isProtect);
		assertEquals(Collections.emptyList(), plug.commands);
	}

	@Test
	public void chargerOutEndsProtectionWithAnAlert() throws Exception {
		ProtectService service = protect(true);
		battery(50, 0);
		assertFalse(ProtectService.isProtect);
		assertFalse(DeviceActivity.button_protect.isChecked());
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertEquals(activity.getString(R.string.chargeProtectionMessage), alertMessage());
	}
}
