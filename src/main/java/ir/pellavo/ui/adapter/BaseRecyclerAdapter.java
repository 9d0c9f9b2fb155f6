/*
 * Generic RecyclerView adapter base that keeps its items in one list and pairs each change with a
 * notify call; subclasses create and bind the view holders. The constructor keeps the caller's
 * list by reference, so changes through the adapter show in that list and the reverse. A null list
 * is tolerated: add and addAll create a new one, getAllItems returns an empty list and
 * getItemCount returns 0.
 */
package ir.pellavo.ui.adapter;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class BaseRecyclerAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private List<T> mObjects = new ArrayList<>();

    public BaseRecyclerAdapter(List<T> mObjects) {
        this.mObjects = mObjects;
    }

    public void add(T object) {
        if (object == null) return;
        if (mObjects != null) {
            mObjects.add(object);
        } else {
            mObjects = new ArrayList<>();
            mObjects.add(object);
        }
        // A single add still triggers a full refresh rather than an item insert notification.
        notifyDataSetChanged();
    }

    public void addAll(List<T> collection) {
        if (collection == null || collection.size() == 0)
            return;
        if (mObjects != null) {
            mObjects.addAll(collection);
        } else {
            mObjects = new ArrayList<>();
            mObjects.addAll(collection);
        }
        notifyDataSetChanged();
    }

    public List<T> getAllItems() {
        return mObjects != null ? mObjects : new ArrayList<>();
    }

    public void clear() {
        if (mObjects == null) return;
        mObjects.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        if (mObjects == null || mObjects.size() == 0) return 0;
        return mObjects.size();

    }

    public T getItem(int i) {
        return (T) mObjects.get(i);
    }

    public int getPosition(T item) {
        return mObjects.indexOf(item);
    }

    /**
     * A position out of range, or a null list, throws inside the try; the exception is printed and
     * no notification is sent.
     */
    public void insert(T object, int position) {
        try {
            mObjects.add(position, object);
            notifyItemInserted(position);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void remove(T item) {
        try {
            // The index is taken before removal so notifyItemRemoved gets the old position;
            // indexOf and remove both act on the first equal element.
            int itemIndex = getPosition(item);
            mObjects.remove(item);
            notifyItemRemoved(itemIndex);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sort(Comparator<? super T> comparator) {
        Collections.sort(mObjects, comparator);
        // Every position may move after sorting, so the whole range is reported as changed.
        notifyItemRangeChanged(0, this.getItemCount());
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
