/*
 * Shows a list dialog of the .secstore files in the backup folder and reports the user's choice or
 * cancel through a RestoreCallback. The constructor resolves the folder path; showRestoreDialog
 * lists and sorts the files, then wires RestoreDialogListener for choice and cancel and
 * SecstoreItemLongClickListener for deletion. Those listeners read the package-visible fields
 * selectedDir, secstoreFiles, adapter, callback and context, which showRestoreDialog fills before
 * the dialog appears.
 */
package com.selravex.cryptophone.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selravex.cryptophone.mecrypt.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SecstoreRestoreDialog {
	private String currentPath;
	List secstoreFiles;
	String selectedDir;
	Context context;
	RestoreCallback callback;
	ArrayAdapter adapter;

		// title in list dialog
	private TextView titleView;

	/**
	 * Construct an SecstoreRestoreDialog and initialize it.
	 */
	public SecstoreRestoreDialog(Context context, RestoreCallback cb)
	{
		currentPath = "";
		selectedDir = "";
		secstoreFiles = null;
		callback = null;
		adapter = null;

		this.context = context;

		ExternalStorage.getBackupStorage();
		currentPath = BackupInfo.path;

		callback = cb;

		// If the path cannot be made canonical, the raw BackupInfo.path stays in use.
		try {
			File inFile = new File(currentPath);
			currentPath = inFile.getCanonicalPath();
		} catch (IOException e)	{
		}
	}

	/**
	 * Returns bare names, not paths, of regular files ending in .secstore, sorted by
	 * NameComparator; a missing folder gives an empty list, and an exception part way keeps the
	 * names found so far.
	 */
	final List findSecstoreFiles(String dir)
	{
		List newFileList = new ArrayList();

		try {
			File secstoreIn = new File(dir);

			if (secstoreIn.exists() && secstoreIn.isDirectory()) {
				File[] files = secstoreIn.listFiles();
				for (File file : files)
					if (file.isFile()) {
						// only add files to the file List
						if (file.getAbsolutePath().endsWith(".secstore"))
							newFileList.add(file.getName());
					}
			}
		} catch (Exception e)	{
		}

		Collections.sort(newFileList, new NameComparator(this));
		return newFileList;
	}

	/**
	 * This function shows the RestoreDialog.
	 * The callback set for this dialog will called when the user makes his decision.
	 * Two options are available: Choose a file or cancel.
	 */
	public final void showRestoreDialog()
	{
		String path = currentPath;
		File inFile = new File(path);

		if (!(inFile.exists() && inFile.isDirectory())) path = currentPath;

		try {
			File checkFile = new File(path);
			path = checkFile.getCanonicalPath();
		} catch (IOException e) {
			// A path that cannot be made canonical ends here without showing the dialog or calling
			// the callback.
			return;
		}

		// The listeners join this folder with the tapped name to form the full path.
		selectedDir = path;

		secstoreFiles = findSecstoreFiles(path);
		String title = context.getString(R.string.restore_secstore);

		List files = secstoreFiles;
		RestoreDialogListener dialogListener = new RestoreDialogListener(this);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		LinearLayout titleLayout = new LinearLayout(context);
		titleLayout.setOrientation(LinearLayout.VERTICAL);

		//create title
		titleView = new TextView(context);

		titleView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		titleView.setTextAppearance(context, android.R.style.TextAppearance_Large);
		titleView.setGravity(Gravity.CENTER);
		titleView.setText(title);

		titleLayout.addView(titleView);
		builder.setCustomTitle(titleLayout);

		adapter = new SecstoreListAdapter(this, context, android.R.layout.select_dialog_item, android.R.id.text1, files);
		// -1 leaves no item preselected; a tap goes straight to RestoreDialogListener.onClick.
		builder.setSingleChoiceItems(adapter, -1, dialogListener );

		builder.setCancelable(true);
		builder.setOnCancelListener(dialogListener);
		
		// Builder.setOnDismissListener exists only from API 17, so older versions get cancel
		// reports only from the cancel listener.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			builder.setOnDismissListener(dialogListener);
		builder.setNegativeButton(context.getText(R.string.cancel), null);
		AlertDialog dialog = builder.create();
		
		
		// The list view is taken from the created dialog, so this is attached after create() and
		// before show().
		dialog.getListView().setOnItemLongClickListener(new SecstoreItemLongClickListener(this, dialog));
		
		dialog.show();

	}
}
