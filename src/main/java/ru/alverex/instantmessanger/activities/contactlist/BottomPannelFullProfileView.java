/*
 * A LinearLayout panel that shows one profile's name, status text, up to three status icons and
 * in/out traffic counters, inflated from a dark or light layout by theme constant. The traffic
 * setters and setVisibilityImg only cache values in fields, and nothing on screen changes until
 * setImProfile runs. setImProfile reads those cached values and the isIcq flag, then writes all
 * the views in one pass. Setters must therefore be called before setImProfile for their values to
 * show.
 */
package ru.alverex.instantmessanger.activities.contactlist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.alverex.R;

public class BottomPannelFullProfileView extends LinearLayout {

	/**
	 * Non-zero shows the cached traffic strings; zero blanks both traffic views.
	 */
	public int isIcq;
	private String trafficIn;
	private String trafficOut;
	/**
	 * Despite its name, holds a drawable resource id for the second additional icon; 0 means no
	 * image is set.
	 */
	private int visibility;
	

	public BottomPannelFullProfileView(Context context, int themeConst) {
		super(context);
		// Inflating with attachToRoot true makes the layout's views children of this panel, so the
		// findViewById calls below find them.
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		switch (themeConst) {
			case 1:
				inflater.inflate(R.layout.bottom_pannel_full_profile_view_dark_theme, this, true);
				break;

			case 0:
			default:
				inflater.inflate(R.layout.bottom_pannel_full_profile_view, this, true);
		}
	}
	
	
	public void setImProfile(String name, int mainStatusImageResId, int statusResId) {
		// Passing -1 hides both additional icons.
		setImProfile(name, mainStatusImageResId, -1, statusResId);
	}
	
	
	public void setImProfile(String name, int mainStatusImageResId, int additionalStatusImageResId, int statusResId) {
		
		ImageView additionalStatus2ImageView = (ImageView) findViewById(R.id.bottom_panel_full_profile_view_additional_status_2_image);
		// When no id is cached, the second icon keeps its previous image; whether it shows is
		// still decided by the additional icon id below.
		if(visibility != 0){
			additionalStatus2ImageView.setImageResource(visibility);
		}
		
		if (isIcq != 0) {
			TextView trafficInView = (TextView) findViewById(R.id.traffic_in_text_view);
			// A null cached string leaves the view's previous text in place.
			if(trafficIn != null){
				trafficInView.setText(trafficIn);
			}
			TextView trafficOutView = (TextView) findViewById(R.id.traffic_out_text_view);
			if(trafficOut != null){
				trafficOutView.setText(trafficOut);
			}			
		} else {
			TextView trafficInView = (TextView) findViewById(R.id.traffic_in_text_view);
			trafficInView.setText("");
			TextView trafficOutView = (TextView) findViewById(R.id.traffic_out_text_view);
			trafficOutView.setText("");
		}
	
		TextView profileView = (TextView) findViewById(R.id.bottom_panel_full_profile_view);
		TextView profileStatusTextView = (TextView) findViewById(R.id.bottom_panel_full_profile_view_status);
		ImageView mainStatusImage = (ImageView) findViewById(R.id.bottom_panel_full_profile_view_main_status_image);
		ImageView additionalStatusImageView = (ImageView) findViewById(R.id.bottom_panel_full_profile_view_additional_status_1_image);
		
		profileView.setText(name);
		// statusResId must be a valid string resource, or getString throws
		// Resources.NotFoundException.
		StringBuffer statusText = new StringBuffer(getResources().getString(statusResId)).append(" ");
		profileStatusTextView.setText(statusText.toString());
		
		// Ids of 0 or less hide the icon with GONE, so it takes no layout space.
		if (mainStatusImageResId > 0){
			mainStatusImage.setVisibility(View.VISIBLE);
			mainStatusImage.setImageResource(mainStatusImageResId);
		} else {
			mainStatusImage.setVisibility(View.GONE);
		}
		
		if (additionalStatusImageResId > 0){
			additionalStatusImageView.setVisibility(View.VISIBLE);
			additionalStatusImageView.setImageResource(additionalStatusImageResId);
			// The second additional icon is shown only together with the first.
			additionalStatus2ImageView.setVisibility(View.VISIBLE);
		} else {
			additionalStatusImageView.setVisibility(View.GONE);
			additionalStatus2ImageView.setVisibility(View.GONE);
		}
	}
	
	
	public void setIn(int i) {
		// Counts below 1024 are shown exactly, e.g. 1000 gives "in: 1000 bytes"; 1500 goes to
		// setInKb and gives "in: 1 KB". Negative counts take the bytes branch.
		if( 1024 > i ){
			trafficIn = new StringBuffer("in: ").append(String.valueOf(i)).append(" bytes").toString();
		} else {
			setInKb(i);
		}
	}
	
	
	public void setInKb(int i) {
		// Integer division truncates, so 2047 shows "in: 1 KB"; called directly with a value under
		// 1024 it gives "in: 0 KB".
		trafficIn = new StringBuffer("in: ").append(String.valueOf(i/1024)).append(" KB").toString();
	}
	
	
	public void setOut(int i) {
		// Same split as setIn: 500 gives "out: 500 bytes", 3000 gives "out: 2 KB".
		if( 1024 > i ) {
			trafficOut = new StringBuffer("out: ").append(String.valueOf(i)).append(" bytes").toString();
		} else {
			setOutKb(i);
		}
	}
	
	
	public void setOutKb(int i) {
		trafficOut = new StringBuffer("out: ").append(String.valueOf(i/1024)).append(" KB").toString();
	}


	public void setVisibilityImg(int statusImageResId) {
		this.visibility = statusImageResId;
	}
	
}
