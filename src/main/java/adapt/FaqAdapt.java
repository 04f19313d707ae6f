/*
 * Binds a list of question-and-answer rows into recycled list rows, each row a map keyed by
 * "qtext", "atitle", "atext" and "qimage". getView inflates a row only when no recycled view is
 * supplied, attaches a FaqCache to it as its tag, and reaches the four views through that cache
 * when the row is reused. setImgWithUrl tags an image view with its URL. When AsyncImageLoader
 * calls back, it looks the view up again by that tag, so the drawable lands only on a view that
 * still carries the same URL.
 */
package adapt;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cache.FaqCache;

import hangzhou.kankun.am.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FaqAdapt extends ArrayAdapter<HashMap<String,Object>>{
	
	private List<HashMap<String,Object>> dataList;
	private ListView listView;
	private AsyncImageLoader asyncImageLoader;
	Drawable tempImage;
	private Map commonMap;
	private Context context;
	
	
	public FaqAdapt(Context context,List<HashMap<String,Object>> items,ListView lv) {
		super(context, 0,items);
		this.listView = lv;
		dataList = items;
		asyncImageLoader = new AsyncImageLoader();
		this.context = context;
	}
	
	public void setImgWithUrl(ImageView iv,String url)
	{
		iv.setTag(url);		
		asyncImageLoader.loadDrawable(url, new AsyncImageLoader.ImageCallback() {

			@Override
			public void imageLoaded(Drawable imageDrawable, String imageUrl) {
				// The view is found again by tag because rows are recycled: if no view in the list
				// still carries this URL, findViewWithTag returns null and the image is dropped.
				ImageView iv = (ImageView)listView.findViewWithTag(imageUrl);
				if(iv != null)
				{
					iv.setImageDrawable(imageDrawable);
				}
			}
		});	
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// The cast needs the adapter to be built with an Activity context, because the inflater is
		// taken from it.
		Activity a = (Activity) getContext();
		FaqCache faqCache = null;
		View row = convertView;
		if(row == null){
			LayoutInflater layoutInflater = a.getLayoutInflater();			
			row = layoutInflater.inflate(R.layout.faq_item, null);			
			faqCache = new FaqCache(row);
			row.setTag(faqCache);
		}else{
			faqCache = (FaqCache) row.getTag();
		}
		commonMap = getItem(position);
		
		final TextView answer = faqCache.getAtext();
		final TextView answerTitle = faqCache.getAtitle();
		TextView question = faqCache.getQtext();	
		ImageView qimageview = faqCache.getQimage();
		// Concatenating with "" makes a missing key show as the text "null" instead of throwing.
		answer.setText(""+commonMap.get("atext"));
		answerTitle.setText(""+commonMap.get("atitle"));
		question.setText(""+commonMap.get("qtext"));
		// The "qimage" value is turned into text and parsed back to an int, so it must hold a
		// drawable resource id; a missing key gives "null" and parseInt throws
		// NumberFormatException.
		qimageview.setImageResource(Integer.parseInt(commonMap.get("qimage")+""));
		return row;
	}

}
