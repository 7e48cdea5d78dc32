/*
 * Returns an empty FilterResults for every constraint and publishes nothing, so filtering leaves
 * the list unchanged.
 */
package ru.alverex.instantmessanger.activities.contactlist;

import android.widget.Filter;

public class ContactSearchFilter extends Filter {

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        FilterResults result = new FilterResults();
        return result;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
    }

}
