/*
 * Handles the answer to the delete confirmation for one restore-list file: the positive button
 * deletes it and, only if the delete succeeds, rebuilds the dialog's file list and refreshes the
 * adapter.
 */
package com.selravex.cryptophone.utils;

import android.content.DialogInterface;

import java.io.File;

final class DeleteConfirmListener implements DialogInterface.OnClickListener
{

    public final void onClick(DialogInterface dialog, int which)
    {
        switch(which)
        {
        case DialogInterface.BUTTON_POSITIVE: 
            File file = new File(path);
            if(file.delete())
            {
                // The list is refilled in place rather than replaced because the adapter holds
                // this same List object.
                owner.owner.secstoreFiles.clear();
                owner.owner.secstoreFiles.addAll(owner.owner.findSecstoreFiles(owner.owner.selectedDir));
                owner.owner.adapter.notifyDataSetChanged();
            }
            // fall through
        default:
            return;
        }
    }
    
    private String path;
    private SecstoreItemLongClickListener owner;

    DeleteConfirmListener(SecstoreItemLongClickListener listener, String path)
    {
        owner = listener;
        this.path = path;
    }
}
