/*
 * Each test drives one helper from a plain Robolectric activity and checks only outcomes: which
 * ids reach the popup's listener, when dialogs close, which values and host names PreferencesUtil
 * returns, and what its HTTP calls give against StandInHttpServer on port 8081.
 */
package hangzhou.kankun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import hangzhou.kankun.am.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The parts that the app's other screens call: the popup, the alerts and PreferencesUtil. */
@RunWith(RobolectricTestRunner.class)
public class PartsTest {
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void popupHandsItsButtonsToTheListenerAndClosesOnATouchAbove() {
		final List<Integer> clicked = new ArrayList<Integer>();
		// The listener only records ids, so the order of the three clicks can be compared.
		SelectPicPopupWindow popup = new SelectPicPopupWindow(activity, v -> clicked.add(v.getId()));
		View menu = popup.getContentView();
		for (int id : new int[] {R.id.timerTask, R.id.delayTask, R.id.uartTask}) {
			menu.findViewById(id).performClick();
		}
		assertEquals(Arrays.asList(R.id.timerTask, R.id.delayTask, R.id.uartTask), clicked);

		// Idling lets the popup's layout pass run, so pop_layout's top is known.
		popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		int top = menu.findViewById(R.id.pop_layout).getTop();
		// A point one pixel above pop_layout lies outside the menu: the down event must leave the
		// popup open, and only the up event closes it.
		menu.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, top - 1, 0));
		assertTrue(popup.isShowing());
		menu.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, top - 1, 0));
		assertFalse(popup.isShowing());
	}

	@Test
	public void nomalAlertShowsItsTextAndItsButtonClosesIt() {
		AlertUtil.nomalAlert("Title", "Message", activity);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Title", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
		assertEquals("Message", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
		dialog.findViewById(R.id.positiveButton).performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void finishAlertsButtonFinishesShowDialogActivity() {
		Intent intent = new Intent().putExtra("title", "Title").putExtra("img", "Message");
		ShowDialogActivity screen = Robolectric.buildActivity(ShowDialogActivity.class, intent).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Message", shadowOf(dialog).getMessage().toString());
		// finishAlert's button is the negative one; the finish takes effect once the looper idles.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void preferencesAndTheServerChosenByMac() {
		String mac = "AA:BB:CC:DD:EE:FF";
		// With nothing saved, the version reads "none", the partner host is chosen and isUs is
		// null. After "2" is saved under <mac>_version, the US host and "US" are expected, so both
		// follow the stored version for that mac.
		assertEquals("none", PreferencesUtil.getValue(activity, mac + "_version"));
		assertEquals("wis.partner.example", PreferencesUtil.getServerNameByMac(activity, mac));
		assertNull(PreferencesUtil.isUs(activity, mac));
		PreferencesUtil.saveData(activity, mac + "_version", "2");
		assertEquals("2", PreferencesUtil.getValue(activity, mac + "_version"));
		assertEquals("us.vendor.example", PreferencesUtil.getServerNameByMac(activity, mac));
		assertEquals("US", PreferencesUtil.isUs(activity, mac));
	}

	@Test
	public void httpReadsPagesAndDownloadsFiles() throws Exception {
		File file = new File(activity.getFilesDir(), "page");
		try (StandInHttpServer server = new StandInHttpServer().serve("/page", "line 1\nline 2".getBytes())) {
			// Lines are joined without their breaks, and the 404 for a missing path gives an empty
			// string.
			assertEquals("line 1line 2", PreferencesUtil.getHttpContent("http://localhost:8081/page"));
			assertEquals("", PreferencesUtil.getHttpContent("http://localhost:8081/missing"));
			assertTrue(PreferencesUtil.downloadFile("http://localhost:8081/page", file.getPath()));
		}
		assertEquals("line 1\nline 2", new String(Files.readAllBytes(file.toPath())));
		// The server is closed here, so the download fails and gives false instead of throwing.
		assertFalse(PreferencesUtil.downloadFile("http://localhost:8081/page", file.getPath()));
	}
}
