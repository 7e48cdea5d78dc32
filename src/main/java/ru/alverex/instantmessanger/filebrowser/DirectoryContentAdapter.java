/*
 * Feeds a list view with FileEntry rows, drawing each one as a FileEntryView filled with the
 * entry's name, icon, size-and-date info and selected flag.
 */
package ru.alverex.instantmessanger.filebrowser;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Shows the entries in the order given, one FileEntryView per row. The selection check is
 * refreshed through notifyDataSetChanged.
 */
public class DirectoryContentAdapter extends BaseAdapter {

	private FileBrowserActivity mContext;
	private List<FileEntry> mItems;
	
	public DirectoryContentAdapter(FileBrowserActivity context) {
		mContext = context;
	}
	
	/**
	 * The list is kept as given, not copied, and must be set before the view first asks for
	 * getCount, which reads it directly.
	 */
	public void setListItems(List<FileEntry> items) {
		mItems = items;
	}
	
	public int getCount() {
		return mItems.size();
	}
	
	public Object getItem(int position) {
		return mItems.get(position);
	}
	
	/**
	 * The row position serves as the id, so ids shift whenever the list is replaced.
	 */
	public long getItemId(int position) {
		return position;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		FileEntryView view;
		// A recycled row is reused only when it is a FileEntryView; any other view is replaced by
		// a new row.
		if (convertView instanceof FileEntryView) {
			view = (FileEntryView)convertView;
		} else {
			view = new FileEntryView(mContext);
		}
		
		FileEntry entry = mItems.get(position);
		view.setText(entry.getFileName());
		view.setIcon(entry.getIcon());
		view.setInfo(entry.getFileSizeAndModificationdDateInfo());
		view.setSelected(entry.getIsSelected());
		
		return view;
	}
}
