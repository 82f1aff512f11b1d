/*
 * Turns an array into the list ItemsAdapter holds, so subclasses built from server arrays share
 * one setData. The constructor passes its array to setData.
 */
package com.zalledor.upmove.adapter.community;

import android.view.LayoutInflater;

import com.zalledor.upmove.adapter.ItemsAdapter;

import java.util.Arrays;

/**
 * One row per item of an array; null for no items.
 */
abstract class ArrayItemsAdapter<T> extends ItemsAdapter<T> {

    ArrayItemsAdapter(T[] _items, LayoutInflater _inflater) {
        super(_inflater);
        setData(_items);
    }

    /** Delivers new items and refreshes the list; null clears it. */
    public final void setData(T[] _items) {
        // Arrays.asList wraps the array without copying it, so later writes to the array show at
        // the next refresh.
        setItems(_items == null ? null : Arrays.asList(_items));
    }
}
