/*
 * Sorts a list in place with bubble sort, driven by a caller-supplied compare that returns true
 * when item1 may stay before item2 in ascending order.
 */
package com.selmetec.mookieapp.util;

import java.util.List;

/**
 * A generic sorter
 */

public class SortBox<T> {

    public static final int ASCENDING = 1;
    public static final int DESCENDING = 2;

    public abstract static class SortCallback<Item> {
        public abstract boolean compare(Item item1, Item item2);
    }

    public SortBox() {}

    /**
     * Ascending swaps when compare is false, descending when true; any order other than DESCENDING
     * sorts ascending. With compare a<b, [3,1] becomes [1,3], and equal items are also swapped
     * because compare(2,2) is false.
     */
    public void bubbleSort(List<T> items, int order, SortCallback<T> callback) {
        for (int i = items.size()-1; i > 0; --i) {
            for (int j = 0; j < i; ++j) {
                boolean swap = false;

                T item1 = items.get(j);
                T item2 = items.get(j+1);

                if (order == DESCENDING) {
                    if (callback.compare(item1, item2)) {
                        swap = true;
                    }
                } else {
                    if (!callback.compare(item1, item2)) {
                        swap = true;
                    }
                }

                if (swap) {
                    items.set(j+1, item1);
                    items.set(j, item2);
                }
            }
        }
    }
}
