/*
 * Fetches each image on its own new thread and posts the Drawable to a Handler made on the calling
 * thread, so imageLoaded runs there with the same URL; the caller therefore needs a Looper. An
 * IOException only prints its trace, and then the callback never runs.
 */
package adapt;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Loads a Drawable from a URL on its own thread and hands it to the callback on the caller's
 * (main) thread.
 */
public class AsyncImageLoader {

	public interface ImageCallback {
		public void imageLoaded(Drawable imageDrawable, String imageUrl);
	}

	public void loadDrawable(final String imageUrl, final ImageCallback imageCallback) {
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				imageCallback.imageLoaded((Drawable) message.obj, imageUrl);
			}
		};
		new Thread() {
			public void run() {
				try {
					InputStream is = new URL(imageUrl).openStream();
					Drawable drawable = Drawable.createFromStream(is, imageUrl);
					is.close();
					handler.sendMessage(handler.obtainMessage(0, drawable));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
}
