package com.mivavan.rambooster.adapter;

import android.content.Context;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * A BaseAdapter over the very list it is given (the owner keeps adding to it and calls
 * notifyDataSetChanged). While a filter is applied it shows a filtered copy; filter(null) shows
 * the whole list again. Subclasses supply getView.
 */
public abstract class ArrayAdapter<T> extends BaseAdapter implements Filterable {
    private final List<T> mObjects;
    private List<T> mFiltered;
    private Filter mFilter;

    public ArrayAdapter(Context context, ArrayList<T> objects) {
        mObjects = objects;
    }

    private List<T> shown() {
        return mFiltered != null ? mFiltered : mObjects;
    }

    @Override
    public int getCount() {
        return shown().size();
    }

    @Override
    public T getItem(int position) {
        return shown().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void remove(T object) {
        synchronized (mObjects) {
            mObjects.remove(object);
        }
        if (mFiltered != null) {
            mFiltered.remove(object);
        }
        notifyDataSetChanged();
    }

    public void sort(Comparator<? super T> comparator) {
        synchronized (mObjects) {
            Collections.sort(mObjects, comparator);
        }
        if (mFiltered != null) {
            Collections.sort(mFiltered, comparator);
        }
        notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence prefix) {
                    FilterResults results = new FilterResults();
                    if (prefix == null || prefix.length() == 0) {
                        return results; // values null: no filter
                    }
                    String text = prefix.toString().toLowerCase(Locale.getDefault());
                    ArrayList<T> values = new ArrayList<T>();
                    synchronized (mObjects) {
                        for (T item : mObjects) {
                            if (String.valueOf(item).toLowerCase(Locale.getDefault()).contains(text)) {
                                values.add(item);
                            }
                        }
                    }
                    results.values = values;
                    results.count = values.size();
                    return results;
                }

                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    mFiltered = (List<T>) results.values;
                    notifyDataSetChanged();
                }
            };
        }
        return mFilter;
    }
}
