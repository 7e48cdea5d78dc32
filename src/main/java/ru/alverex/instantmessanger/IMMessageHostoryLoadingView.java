package ru.alverex.instantmessanger;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import ru.alverex.R;

/**
 * History row shown while a message has not been read yet.
 */
public class IMMessageHostoryLoadingView extends LinearLayout {

	public IMMessageHostoryLoadingView(Context context) {
		super(context);
		
		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.hosrory_loading_item,this,true);
	}
}
