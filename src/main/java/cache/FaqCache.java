/*
 * Holds one inflated FAQ row and finds its question text, answer title, answer text and question
 * image views lazily. Each view is looked up by id on first request and the stored reference is
 * returned afterwards, so a recycled row is searched once per view.
 */
package cache;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import hangzhou.kankun.am.R;

public class FaqCache {

	private View baseView;
	private TextView qtext;
	private TextView atitle;
	private TextView atext;
	private ImageView qimage;
	
	/**
	 * baseView must be the inflated faq_item row; the getters search only inside it.
	 */
	public FaqCache(View baseView) {
		super();
		this.baseView = baseView;
	}
	public TextView getQtext() {
		if(qtext == null){
			qtext = (TextView) baseView.findViewById(R.id.qtext);
		}
		return qtext;
	}
	public TextView getAtitle() {
		if(atitle == null){
			atitle = (TextView) baseView.findViewById(R.id.atitle);
		}
		return atitle;
	}
	public TextView getAtext() {
		if(atext == null){
			atext = (TextView) baseView.findViewById(R.id.atext);
		}
		return atext;
	}
	public ImageView getQimage() {
		if(qimage == null){
			qimage = (ImageView) baseView.findViewById(R.id.qimg);
		}
		return qimage;
	}
	

}
