// Stand-in for Google Play services (Play Games): a buffer of loaded entities. The entities are
// copies, so they stay valid after close() (a GameRequestBuffer's do not, see there).
package com.google.android.gms.common.data;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractDataBuffer<T> {
    private final List<T> mItems;

    protected AbstractDataBuffer(List<T> items) {
        mItems = new ArrayList<>(items);
    }

    public int getCount() {
        return mItems.size();
    }

    public T get(int index) {
        return mItems.get(index);
    }

    public void close() {
    }
}
