/*
 * Keeps the views of one inflated timer row so the list adapter can reach them without repeated id
 * searches. Each getter looks its view up by id inside baseView on the first call, stores it in
 * its field and returns the stored view from then on. A null result is not kept, so an id missing
 * from the layout is searched again on every call.
 */
package cache;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import hangzhou.kankun.am.R;

/**
 * 链表缓存器
 *
 */
public class TimerCache {

	private View baseView;
	private TextView onTime;
	private TextView offTime;
	private TextView openText;
	private TextView closeText;
	private TextView state;
	private TextView repeat;
	private ImageView image;
	private LinearLayout openTitle;
	private LinearLayout closeTitle;
	
	public TimerCache(View baseView){
		this.baseView = baseView;
	}
	
	/**
	 * 待机时间标签缓存
	 * @return
	 */
	public TextView getOffTime() {
		// The off time maps to the close_time view, while getOnTime below reads open_time.
		if(offTime == null){
			offTime = (TextView) baseView.findViewById(R.id.close_time);
		}
		return offTime;
	}
	
	/**
	 * 开机文字标签缓存
	 * @return
	 */
	public TextView getOpenText() {
		if(openText == null){
			openText = (TextView) baseView.findViewById(R.id.open_text);
		}
		return openText;
	}
	
	/**
	 * 开机时间标签缓存
	 * @return
	 */
	public TextView getOnTime() {
		if(onTime == null){
			onTime = (TextView) baseView.findViewById(R.id.open_time);
		}
		return onTime;
	}
	
	/**
	 * 关机文字标签缓存
	 * @return
	 */
	public TextView getCloseText() {
		if(closeText == null){
			closeText = (TextView) baseView.findViewById(R.id.close_text);
			
		}
		return closeText;
	}
	
	
	/**
	 * 状态标签缓存
	 * @return
	 */
	public TextView getState() {
		if(state == null){
			state = (TextView) baseView.findViewById(R.id.state);
		}
		return state;
	}
	public TextView getRepeat() {
		if(repeat == null){
			repeat = (TextView) baseView.findViewById(R.id.repeat_date);
		}
		return repeat;
	}
	public ImageView getImage() {
		if(image == null){
			// This is the image the timer adapter swaps between the clock and unclock drawables.
			image = (ImageView) baseView.findViewById(R.id.state_image);
		}
		return image;
	}
	
	public LinearLayout getOpenTitle() {
		if(openTitle == null){
			// The open and close title containers are LinearLayouts, because the adapter recolours
			// their backgrounds and not their text.
			openTitle = (LinearLayout) baseView.findViewById(R.id.open_title);
		}
		return openTitle;
	}
	public LinearLayout getCloseTitle() {
		if(closeTitle == null){
			closeTitle = (LinearLayout) baseView.findViewById(R.id.close_title);
		}
		return closeTitle;
	}
}
