/*
 * Feeds a spinner with string items: the closed spinner is drawn with R.layout.spinner and each
 * drop-down row with R.layout.row_spinner_list. Both paths go through getCustomView, which puts
 * the text into spinnerListItem_text. If getItem throws, the localized unknown string is shown
 * instead.
 */
package ir.pellavo.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ir.pellavo.R;

import java.util.List;

public class SpinnerAdapter extends ArrayAdapter<String> {
    Context context;

    public SpinnerAdapter(Context ctx, List<String> questionSerializers) {

        super(ctx, R.layout.row_spinner_list, questionSerializers);

        this.context = ctx;
    }

    @Override
    public int getPosition(String item) {
        // Only delegates to ArrayAdapter's lookup.
        return super.getPosition(item);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        String item = context.getString(R.string.unknown);
        try {
            item = (getItem(position));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return getCustomView(item, position, convertView, parent, R.layout.row_spinner_list);

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String item = context.getString(R.string.unknown);
        try {
            item = (getItem(position));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return getCustomView(item, position, convertView, parent, R.layout.spinner);
    }

    /**
     * A fresh view is inflated on every call and convertView is ignored; the context must be an
     * Activity, because the inflater comes from the cast.
     */
    public View getCustomView(String item, int position, View convertView, final ViewGroup parent, int layoutId) {

        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        View row = inflater.inflate(layoutId, parent, false);

        TextView spinnerListItemText = (TextView) row.findViewById(R.id.spinnerListItem_text);
        spinnerListItemText.setText(item);

        return row;
    }
}
