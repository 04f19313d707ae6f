/*
 * Binds timer entries into recycled list rows and styles each row by whether its timer is on; each
 * entry is a map with "OnTime", "OffTime", "repeat" and "state". getView inflates timer_list_items
 * only when no recycled view is given, keeps a TimerCache on the row tag and fetches every label
 * through it. A "state" of "n" gives the row the unclock icon, unclock backgrounds, grey text and
 * the notOpened string. Any other value is shown as it is, with the clock icon and backgrounds,
 * green times and dark text.
 */
package adapt;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cache.TimerCache;

import hangzhou.kankun.am.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TimerAdapt extends ArrayAdapter<HashMap<String, Object>>{

	private List<HashMap<String,Object>> dataList;
	private ListView listView;
	private AsyncImageLoader asyncImageLoader;
	Drawable tempImage;
	private Map commonMap;
	private Context context;

	
	public TimerAdapt(Context context, ArrayList<HashMap<String, Object>> data, ListView lv){
		super(context, 0, data);
		this.listView = lv;
		dataList = data;
		asyncImageLoader = new AsyncImageLoader();
		this.context = context;
	}
	
	public void setImgWithUrl(ImageView iw,String url)
	{
		// The tag is set before loading so the callback can find the view by URL; a row recycled
		// to another URL no longer matches, and the drawable is skipped.
		iw.setTag(url);		
		asyncImageLoader.loadDrawable(url, new AsyncImageLoader.ImageCallback() {

			@Override
			public void imageLoaded(Drawable imageDrawable, String imageUrl) {
				ImageView iw = (ImageView)listView.findViewWithTag(imageUrl);
				if(iw != null)
				{
					iw.setImageDrawable(imageDrawable);
				}
			}
		});	
	}
	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Activity a = (Activity) getContext();
		TimerCache timerCache = null;
		View row = convertView;
		if(row == null){
			LayoutInflater layoutInflater = a.getLayoutInflater();			
			row = layoutInflater.inflate(R.layout.timer_list_items, null);			
			timerCache = new TimerCache(row);
			row.setTag(timerCache);
		}else{
			timerCache = (TimerCache) row.getTag();
		}
		// Every field is rebound on each call, because a recycled row still shows the previous
		// item's text and colours.
		commonMap = getItem(position);	
			TextView onTime = timerCache.getOnTime();
			TextView offTime = timerCache.getOffTime();
			TextView openText = timerCache.getOpenText();
			TextView closeText = timerCache.getCloseText();
			TextView state = timerCache.getState();
			TextView repeat = timerCache.getRepeat();
			ImageView imageview = timerCache.getImage();
			LinearLayout open_title = timerCache.getOpenTitle();
			LinearLayout close_title = timerCache.getCloseTitle();
			onTime.setText(""+commonMap.get("OnTime"));
			offTime.setText(""+commonMap.get("OffTime"));
			repeat.setText(""+commonMap.get("repeat"));
			// "state" must be present, or toString throws NullPointerException; "n" picks the off
			// styling and any other string the on styling.
			if (commonMap.get("state").toString().equals("n")) {
				state.setText(a.getResources().getString(R.string.notOpened));
				imageview.setImageDrawable(context.getResources().getDrawable(R.drawable.unclock));
				open_title.setBackgroundResource(R.drawable.bg_timelist_unclock);
				close_title.setBackgroundResource(R.drawable.bg_timelist_unclock);
				// Both branches set every colour and background, so a recycled row never keeps the
				// other branch's styling.
				onTime.setTextColor(Color.rgb(153, 153, 153));
				offTime.setTextColor(Color.rgb(153, 153, 153));
				openText.setTextColor(Color.rgb(153, 153, 153));
				closeText.setTextColor(Color.rgb(153, 153, 153));
				state.setTextColor(Color.rgb(153, 153, 153));	
				repeat.setTextColor(Color.rgb(153, 153, 153));
			}else{
				// Here the raw state string itself becomes the label text.
				state.setText(""+commonMap.get("state"));
				imageview.setImageDrawable(context.getResources().getDrawable(R.drawable.clock));
				open_title.setBackgroundResource(R.drawable.bg_timelist_clock);
				close_title.setBackgroundResource(R.drawable.bg_timelist_clock);
				onTime.setTextColor(context.getResources().getColor(R.color.timer_green));
				offTime.setTextColor(context.getResources().getColor(R.color.timer_green));
				openText.setTextColor(Color.rgb(44, 44, 44));
				closeText.setTextColor(Color.rgb(44, 44, 44));
				state.setTextColor(Color.rgb(44, 44, 44));
				repeat.setTextColor(Color.rgb(44, 44, 44));
			}
		return row;
	}
	
}
