/*
 * A list row view that inflates file_entry_view into itself and exposes setters for the icon,
 * name, info line and checkbox. setSelected only shows or hides the checkbox; it does not change
 * whether the box is checked.
 */
package ru.alverex.instantmessanger.filebrowser;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.alverex.R;

public class FileEntryView extends LinearLayout {

	private ImageView mIcon;
	private TextView mText;
	private TextView mInfo;
	private CheckBox mSelected;
	
	
	
	public FileEntryView(Context context) {
		super(context);
		
		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		// Attaching to this view makes the inflated children its own, so the findViewById calls
		// below find them here.
		layoutInflater.inflate(R.layout.file_entry_view,this,true);
		
		mIcon = (ImageView)findViewById(R.id.icon);
		mText = (TextView)findViewById(R.id.text);
		mInfo = (TextView)findViewById(R.id.info);
		mSelected = (CheckBox)findViewById(R.id.file_entry_selected);
	}
		
	public void setIcon(Drawable d) {
		this.mIcon.setImageDrawable(d);
	}
	
	public void setInfo(String info) {
		mInfo.setText(info);
	}
	
	/**
	 * Overrides View.setSelected without calling super, so the view's own selected state is not
	 * changed. GONE also frees the checkbox's space in the row.
	 */
	public void setSelected(boolean aSelect) {
		if (aSelect)
			mSelected.setVisibility(View.VISIBLE);
		else
			mSelected.setVisibility(View.GONE);
	}
	
	public void setText(String text) {
		mText.setText(text);
	}
}
