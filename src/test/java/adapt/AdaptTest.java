/*
 * Checks three things: that FaqAdapt and TimerAdapt fill a row from one HashMap item and fully
 * rebind a reused row; that TimerAdapt styles rows by the state value; and that setImgWithUrl puts
 * a downloaded image only on the row whose tag still names its URL. A bare ListView serves as
 * parent, and it is laid out only where real child rows are needed.
 */
package adapt;

import static hangzhou.kankun.MainLooper.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import hangzhou.kankun.StandInHttpServer;
import hangzhou.kankun.am.R;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdaptTest {
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final ListView listView = new ListView(activity);

	/**
	 * Reads the arguments as key, value pairs: item("a", 1, "b", 2) gives {a=1, b=2}; an odd count
	 * throws ArrayIndexOutOfBoundsException at the last key.
	 */
	private static HashMap<String, Object> item(Object... keysAndValues) {
		HashMap<String, Object> item = new HashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			item.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return item;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static int imageId(View row, int id) {
		// Robolectric records the resource id each drawable was built from, so images are compared
		// by id.
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void faqRowsBindTheirFourKeysAndAreReused() {
		ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
		items.add(item("qtext", "Q1", "atitle", "T1", "atext", "A1", "qimage", R.drawable.clock));
		items.add(item("qtext", "Q2", "atitle", "T2", "atext", "A2", "qimage", R.drawable.unclock));
		FaqAdapt adapt = new FaqAdapt(activity, items, listView);
		View row = adapt.getView(0, null, listView);
		assertEquals("Q1 T1 A1", text(row, R.id.qtext) + " " + text(row, R.id.atitle) + " " + text(row, R.id.atext));
		assertEquals(R.drawable.clock, imageId(row, R.id.qimg));
		// Passing the first row as convertView must return that same view, now bound to the second
		// item.
		assertSame(row, adapt.getView(1, row, listView));
		assertEquals("Q2 T2 A2", text(row, R.id.qtext) + " " + text(row, R.id.atitle) + " " + text(row, R.id.atext));
		assertEquals(R.drawable.unclock, imageId(row, R.id.qimg));
	}

	@Test
	public void timerRowsShowWhetherTheTimerIsEnabled() {
		ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
		// State "n" must show the notOpened string rather than its raw value, in grey with the
		// unclock images, while "on" is shown as is, with the clock images and dark text.
		items.add(item("OnTime", "08:00", "OffTime", "09:00", "repeat", "Mon", "state", "n"));
		items.add(item("OnTime", "10:00", "OffTime", "11:00", "repeat", "Tue", "state", "on"));
		TimerAdapt adapt = new TimerAdapt(activity, items, listView);
		View row = adapt.getView(0, null, listView);
		assertEquals("08:00 09:00 Mon", text(row, R.id.open_time) + " " + text(row, R.id.close_time) + " " + text(row, R.id.repeat_date));
		assertEquals(activity.getString(R.string.notOpened), text(row, R.id.state));
		assertEquals(R.drawable.unclock, imageId(row, R.id.state_image));
		assertEquals(R.drawable.bg_timelist_unclock, shadowOf(row.findViewById(R.id.open_title).getBackground()).getCreatedFromResId());
		assertEquals(Color.rgb(153, 153, 153), ((TextView) row.findViewById(R.id.open_time)).getCurrentTextColor());
		assertEquals(Color.rgb(153, 153, 153), ((TextView) row.findViewById(R.id.state)).getCurrentTextColor());

		// Reusing the off row for an on item checks that every styled property is reset, not only
		// set once.
		assertSame(row, adapt.getView(1, row, listView));
		assertEquals("on", text(row, R.id.state));
		assertEquals(R.drawable.clock, imageId(row, R.id.state_image));
		assertEquals(R.drawable.bg_timelist_clock, shadowOf(row.findViewById(R.id.close_title).getBackground()).getCreatedFromResId());
		assertEquals(activity.getColor(R.color.timer_green), ((TextView) row.findViewById(R.id.open_time)).getCurrentTextColor());
		assertEquals(Color.rgb(44, 44, 44), ((TextView) row.findViewById(R.id.state)).getCurrentTextColor());
	}

	@Test
	public void imageFromAUrlGoesToTheRowStillTaggedWithIt() throws Exception {
		ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
		items.add(item("OnTime", "08:00", "OffTime", "09:00", "repeat", "Mon", "state", "on"));
		items.add(item("OnTime", "10:00", "OffTime", "11:00", "repeat", "Tue", "state", "on"));
		TimerAdapt adapt = new TimerAdapt(activity, items, listView);
		// Setting the adapter creates no rows; measuring and laying out at 480 by 800 makes the
		// ListView build both rows through getView.
		listView.setAdapter(adapt);
		listView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		listView.layout(0, 0, 480, 800);
		final ImageView first = (ImageView) listView.getChildAt(0).findViewById(R.id.state_image);
		final ImageView second = (ImageView) listView.getChildAt(1).findViewById(R.id.state_image);
		// Kept so the test can tell later whether the downloaded image replaced what getView set.
		final Drawable firstImage = first.getDrawable();
		final Drawable secondImage = second.getDrawable();
		String url = "http://localhost:8081/clock.png";
		try (StandInHttpServer server = new StandInHttpServer()
				.serve("/clock.png", Files.readAllBytes(Paths.get("src/main/res/drawable/clock.png")))) {
			// The tags change right after the call, before the download can finish, so the image
			// must land on whichever row is then tagged with url, not on the view passed in.
			adapt.setImgWithUrl(first, url);
			// Before the image arrives, the first row is reused for another URL and the second shows this one.
			first.setTag("http://localhost:8081/other.png");
			second.setTag(url);
			// The server must stay open until the image arrives, so the wait sits inside the try.
			await(() -> second.getDrawable() != secondImage);
		}
		assertTrue(second.getDrawable() instanceof BitmapDrawable);
		assertSame(firstImage, first.getDrawable());
	}
}
