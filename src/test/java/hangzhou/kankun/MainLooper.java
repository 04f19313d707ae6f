/*
 * Robolectric's main looper runs posted work only when idled, so each 50 ms sleep is followed by
 * idle(); a done that is still false after 200 rounds fails the test.
 */
package hangzhou.kankun;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

public final class MainLooper {

	/** Runs the main looper until the worker threads' results make done true, ten seconds at most. */
	public static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}
}
