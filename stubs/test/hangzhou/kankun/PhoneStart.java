/*
 * Only the activity's recorded starts are drained, so a service that a created service starts in
 * turn is never created here.
 */
package hangzhou.kankun;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, not a test: the phone's part in Robolectric. It launches DeviceActivity with the
 * device given as -D properties, creates each service that the screen started (Robolectric only
 * records startService) and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneStart {

	@Test
	public void start() throws Exception {
		Intent device = new Intent();
		for (String name : new String[] {"mac", "state", "dev_br", "dev_ip", "dev_word", "dev_port", "dev_type"}) {
			device.putExtra(name, System.getProperty(name));
		}
		device.putExtra("direct", Boolean.getBoolean("direct"));
		DeviceActivity activity = Robolectric.buildActivity(DeviceActivity.class, device).setup().get();
		Intent started;
		while ((started = shadowOf(activity).getNextStartedService()) != null) {
			System.out.println("service: " + started.getComponent().getClassName());
			Robolectric.buildService(Class.forName(started.getComponent().getClassName()).asSubclass(Service.class),
					started).create().startCommand(0, 1);
		}
		print(activity.getWindow().getDecorView());
	}

	private static void print(View view) {
		if (view instanceof CompoundButton) {
			System.out.println(view.getClass().getSimpleName() + " [" + (((CompoundButton) view).isChecked() ? "x" : " ") + "] " + ((TextView) view).getText());
		} else if (view instanceof TextView) {
			System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
