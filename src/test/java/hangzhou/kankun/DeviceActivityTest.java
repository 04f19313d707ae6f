/*
 * Builds DeviceActivity with no extras to check that onCreate publishes its two views in the
 * static fields and starts GetElectricityService, and that help opens ControlHelpActivity, whose
 * back button finishes it.
 */
package hangzhou.kankun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import hangzhou.kankun.am.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceActivityTest {

	@Test
	public void startShowsItsViewsAndStartsGetElectricityService() {
		DeviceActivity activity = Robolectric.buildActivity(DeviceActivity.class).setup().get();
		assertSame(activity.findViewById(R.id.showNowElectricity), DeviceActivity.showNowElectricity);
		assertSame(activity.findViewById(R.id.button_protect), DeviceActivity.button_protect);
		// This is the first recorded startService; the toggle is untouched, so it can only be the
		// one from onCreate.
		assertEquals(GetElectricityService.class.getName(),
				shadowOf(activity).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void helpButtonOpensHelpWhoseBackButtonClosesIt() {
		DeviceActivity activity = Robolectric.buildActivity(DeviceActivity.class).setup().get();
		activity.findViewById(R.id.help).performClick();
		Intent help = shadowOf(activity).getNextStartedActivity();
		assertEquals(ControlHelpActivity.class.getName(), help.getComponent().getClassName());
		// Robolectric only records startActivity, so the help screen is built from the recorded
		// intent.
		ControlHelpActivity helpActivity = Robolectric.buildActivity(ControlHelpActivity.class, help).setup().get();
		helpActivity.findViewById(R.id.control_back).performClick();
		assertTrue(helpActivity.isFinishing());
	}
}
