/*
 * Holds one contact row's name, status and avatar views for reuse across recycles.
 */
package com.selravex.cryptophone.ui.tabs;

import android.widget.ImageView;
import android.widget.TextView;

public final class ContactListHolder {
    public TextView nameView;
    public TextView statusView;
    public ImageView avatarView;
}
