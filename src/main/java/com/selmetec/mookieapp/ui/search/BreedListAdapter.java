/*
 * Shows breeds in a list and narrows them by a typed name fragment. The constructor keeps two
 * lists: a copy of all breeds that the filter reads, and the caller's own list, which is also the
 * ArrayAdapter's backing list and is cleared and refilled with each filter result. getView draws
 * rows from that backing list and highlights the row whose code equals the selected code passed
 * in.
 */
package com.selmetec.mookieapp.ui.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.R;
import com.selmetec.mookieapp.model.data.Breed;

import java.util.ArrayList;
import java.util.List;

public class BreedListAdapter extends ArrayAdapter<Breed> implements Filterable {
    /**
     * Full, unfiltered set of breeds, filled once in the constructor and only read afterwards,
     * including by the filter's background work.
     */
    private List<Breed> itemSourceList = new ArrayList<>();
    /**
     * The same list object the ArrayAdapter was built on, so replacing its contents changes what
     * getItem and getCount return.
     */
    private List<Breed> itemList = new ArrayList<>();
    private int selectedBreedCode = -1;

    private BreedNameFilter breedNameFilter;

    public BreedListAdapter(Context context, int selectedBreedCode, List<Breed> items) {
        super(context, 0, items);

        itemSourceList = new ArrayList<Breed>();
        itemSourceList.addAll(items);
        itemList = items;

        this.selectedBreedCode = selectedBreedCode;
    }

    @Override
    public Filter getFilter() {
        // Created on first use and then reused, so every filter() call goes through one Filter
        // instance.
        if (breedNameFilter == null) {
            breedNameFilter = new BreedNameFilter();
        }

        return breedNameFilter;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_breed_list, null);
            holder = new ViewHolder();

            holder.txtBreedItemName = (TextView) convertView.findViewById(R.id.txtBreedItemName);
            holder.txtBreedItemName.setTypeface(MookieApp.fonts().getLightTypeface());
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Breed item = getItem(position);

        holder.txtBreedItemName.setText(item.getName());
        // Both branches set the background because a recycled row view keeps the color of the
        // breed it showed before.
        if (selectedBreedCode == item.getCode()) {
            holder.txtBreedItemName.setBackgroundColor(getContext().getResources().getColor(R.color.primary_light));
        } else {
            holder.txtBreedItemName.setBackgroundColor(getContext().getResources().getColor(R.color.transparent));
        }

        return convertView;
    }

    private class BreedNameFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            // Matching is a case-insensitive substring test: typing "ret" becomes "RET" and
            // matches "GOLDEN RETRIEVER". A null or empty constraint yields the whole source list.
            if (constraint != null && constraint.length() != 0) {
                List<Breed> filteredList = new ArrayList<>();
                for (Breed item : itemSourceList) {
                    String name = item.getName();
                    if (name != null && name.toUpperCase().contains(constraint.toString().toUpperCase())) {
                        filteredList.add(item);
                    }
                }
                filterResults.values = filteredList;
                filterResults.count = filteredList.size();
            } else {
                filterResults.values = itemSourceList;
                filterResults.count = itemSourceList.size();
            }

            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults filterResults) {
            // Runs on the UI thread. The backing list is emptied first, so with zero matches it
            // stays empty and the view is told its data is invalid.
            itemList.clear();
            if (filterResults.count == 0) {
                notifyDataSetInvalidated();
            } else {
                itemList.addAll((List<Breed>) filterResults.values);
                notifyDataSetChanged();
            }
        }
    }

    private class ViewHolder {
        TextView txtBreedItemName;
    }
}
