// Stand-in for AndroidSwipeLayout's BaseSwipeAdapter (the library is not served on Maven
// Central): a BaseAdapter that makes rows with generateView, fills them with fillValues and keeps
// which rows are open; in Single mode, opening one row closes the others.
package com.daimajia.swipe.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.util.Attributes;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public abstract class BaseSwipeAdapter extends BaseAdapter {
    private final Map<SwipeLayout, Integer> positions = new WeakHashMap<>();
    private final Set<Integer> openPositions = new HashSet<>();
    private Attributes.Mode mode = Attributes.Mode.Single;

    /** The id of the SwipeLayout in a row. */
    public abstract int getSwipeLayoutResourceId(int position);

    public abstract View generateView(int position, ViewGroup parent);

    public abstract void fillValues(int position, View convertView);

    public void setMode(Attributes.Mode mode) {
        this.mode = mode;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : generateView(position, parent);
        SwipeLayout layout = (SwipeLayout) view.findViewById(getSwipeLayoutResourceId(position));
        if (layout != null) {
            if (!positions.containsKey(layout)) {
                layout.addSwipeListener(new SimpleSwipeListener() {
                    @Override
                    public void onOpen(SwipeLayout opened) {
                        if (mode == Attributes.Mode.Single) {
                            openPositions.clear();
                            for (SwipeLayout other : positions.keySet().toArray(new SwipeLayout[0])) {
                                if (other != opened) {
                                    other.close(true);
                                }
                            }
                        }
                        openPositions.add(positions.get(opened));
                    }

                    @Override
                    public void onClose(SwipeLayout closed) {
                        openPositions.remove(positions.get(closed));
                    }
                });
            }
            positions.put(layout, position);
            if (openPositions.contains(position)) {
                layout.open(false);
            } else {
                layout.close(false);
            }
        }
        fillValues(position, view);
        return view;
    }
}
