/*
 * Wraps a linked adapter and inserts a header row wherever an item's section differs from the
 * previous item's, taking the section from section(), which subclasses override. index() rebuilds
 * the two parallel lists from the linked data. It runs at construction and again whenever the
 * linked adapter reports a change, before this adapter notifies its own observers.
 */
package com.meldarix.app.ui.contacts;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Shows a header row before each run of the linked adapter's items that share a section. */
public class SectionListAdapter extends BaseAdapter {

    private final Context context;
    private final BaseAdapter linked;
    /** Per row: the linked item's position, or -1 for a header. */
    private final List<Integer> rows = new ArrayList<Integer>();
    /**
     * Always the same size as rows: it holds the section text at header positions and null at item
     * positions.
     */
    private final List<String> headers = new ArrayList<String>();

    public SectionListAdapter(Context context, LayoutInflater inflater, BaseAdapter linked) {
        this.context = context;
        this.linked = linked;
        linked.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                index();
                notifyDataSetChanged();
            }
        });
        index();
    }

    /** The section of an item: its first letter, upper-cased. */
    protected String section(Object item) {
        String text = String.valueOf(item);
        // An empty text gives the section "", so such items still get their own header.
        return text.length() == 0 ? "" : text.substring(0, 1).toUpperCase();
    }

    private void index() {
        rows.clear();
        headers.clear();
        String last = null;
        for (int i = 0; i < linked.getCount(); i++) {
            String section = section(linked.getItem(i));
            // Only the previous section is compared, so unsorted data repeats headers: "apple",
            // "bean", "avocado" give rows -1, 0, -1, 1, -1, 2.
            if (!section.equals(last)) {
                rows.add(-1);
                headers.add(section);
                last = section;
            }
            rows.add(i);
            headers.add(null);
        }
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return rows.get(position) < 0 ? headers.get(position) : linked.getItem(rows.get(position));
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is a header and type 1 a linked item; with two types declared, the list only
        // passes a header a recycled view that was a header.
        return rows.get(position) < 0 ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (rows.get(position) >= 0) return linked.getView(rows.get(position), convertView, parent);
        // A recycled view is reused only if it is a TextView; otherwise a new one is created.
        TextView header = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        header.setText(headers.get(position));
        header.setBackgroundColor(Color.LTGRAY);
        header.setTextColor(Color.BLACK);
        header.setPadding(12, 4, 12, 4);
        return header;
    }
}
