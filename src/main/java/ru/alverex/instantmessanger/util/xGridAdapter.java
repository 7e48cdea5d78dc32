package ru.alverex.instantmessanger.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;

import ru.alverex.R;

/**
 * Supplies grid cells for the image resource array x_grid_images, showing entry i as the drawable
 * at index i in a plain ImageView.
 */
public class xGridAdapter extends BaseAdapter {

    private static final boolean ENABLED = true;
	private static final boolean DEBUG = false;

    private Context ctx;
	private TypedArray xImages;
	private List<Drawable> lst;

	public xGridAdapter(Context _ctx) {
        if (ENABLED) {
            ctx = _ctx;
            // Grid size and contents both come from this TypedArray, so changing the resource
            // array changes the grid with no code change.
            xImages = ctx.getResources().obtainTypedArray(R.array.x_grid_images);
        }
		
	}

	public int getCount() {
        if (ENABLED) {
            return xImages.length();
        } else {
            return 0;
        }
		
	}

	public Object getItem(int position) {
        if (ENABLED) {
            // Returns the drawable itself as the item rather than a resource id.
            return xImages.getDrawable(position);
        } else {
            return null;
        }
		
	}

	public long getItemId(int position) {
        // Each item gets id 0 whatever its position.
        if (ENABLED) {
            return 0;
        } else {
            return 0;
        }
	}

	public View getView(int position, View convertView, ViewGroup parent) {
        if (ENABLED) {
            ImageView img;
            if (convertView == null) {  // if it's not recycled, create a new view
                img = new ImageView(ctx);
            } else {
                img = (ImageView) convertView;
            }

                // The same call serves both a new and a recycled ImageView, so any cell shows the
                // drawable for its current position.
                img.setImageDrawable((Drawable) getItem(position));



            return img;
        } else {
            return null;
        }
		
	}

}
