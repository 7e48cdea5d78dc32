/*
 * Supplies the smiley picker grid with one ImageView per image from a resource array, choosing the
 * HD or normal set from the "mp_hd_smileys" preference. The count comes from the image array,
 * while getSmileysTextPatternByPosition reads the text array at the same position. Both arrays
 * must therefore match in order and length.
 */
package ru.alverex.instantmessanger.mrim.activities.smileys;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import ru.alverex.R;

public class IMSmileysSelectAdapter extends BaseAdapter {
	
	/** debug */
	private static final boolean D = false;
	private static final boolean E = true;

	
	private Context mContext;
	private TypedArray mSmileysImages;
	private String[] mSmileysTextPatterns;
	
	public IMSmileysSelectAdapter(Context c) {
	   	mContext = c;
	   	
	   	boolean isSmileysHDEnabled = PreferenceManager.getDefaultSharedPreferences(c).getBoolean("mp_hd_smileys", false);
		int smileysImagesID = isSmileysHDEnabled ? 
				R.array.smileys_images_selected_hd : 
					R.array.smileys_images_selected;
	   	mSmileysImages = c.getResources().obtainTypedArray(smileysImagesID);
	   	mSmileysTextPatterns = c.getResources().getStringArray(R.array.smileys_selected);
	   	
	}
	
	public int getCount() {
		return mSmileysImages.length();
	}

	public Object getItem(int position) {
		return mSmileysImages.getDrawable(position);
	}

	/**
	 * Every item reports id 0; the picker's click handler uses the position instead.
	 */
	public long getItemId(int position) {
		return 0;
	}
	
	public String getSmileysTextPatternByPosition(int position) {
		return mSmileysTextPatterns[position];
	}

	/**
	 * Reuses convertView when the grid passes one back, but loads the drawable from the typed
	 * array again on each call.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        if (convertView == null) {
            imageView = new ImageView(mContext);
        } else {
            imageView = (ImageView) convertView;
        }
        
        imageView.setImageDrawable((Drawable)getItem(position));
       
        return imageView;
	}

}
