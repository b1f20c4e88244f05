package com.selravex.cryptophone.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

final class SecstoreListAdapter extends ArrayAdapter
{

    public final View getView(int position, View convertView, ViewGroup parent)
    {
        View view = super.getView(position, convertView, parent);
        if(view instanceof TextView)
        {
            TextView textView = (TextView)view;
            ViewGroup.LayoutParams layoutParams = textView.getLayoutParams();
            // With ellipsizing turned off, long file names wrap onto further
            // lines instead of being cut short.
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            textView.setEllipsize(null);
        }
        return view;
    }

    SecstoreListAdapter(SecstoreRestoreDialog restoredialog, Context context, int resource, int textViewResourceId, List list)
    {
        // The resource and text view arguments are not passed on. The platform select_dialog_item row and its text1
        // view are always used.
        super(context, android.R.layout.select_dialog_item, android.R.id.text1, list);
    }
}
