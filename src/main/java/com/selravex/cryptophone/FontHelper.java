/*
 * Sets one bundled typeface on every text view of a view tree by walking it recursively from the
 * given root. Views with the mainTitle id keep their own font. Failures are logged and swallowed,
 * so the screen keeps its default fonts.
 */
package com.selravex.cryptophone;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.selravex.cryptophone.mecrypt.R;
import com.selravex.cryptophone.utils.AppEnv;

public class FontHelper extends StorageCleaner
{
	private static final String	TAG	= FontHelper.class.getName();

	/**
	 * The asset is loaded again on every call, including each recursive one. Each child call has
	 * its own try block, so a failure in one subtree does not stop its siblings.
	 */
	public static void applyFonts(Context context, View rootView)
	{
		try
		{
			if (AppEnv.DEBUG)
			{
				Log.i(TAG, "setting fonts");
			}
			Typeface teleTypefaceFET = Typeface.createFromAsset(
					context.getAssets(), "fonts/Tele-GroteskFet.ttf");
			if (rootView instanceof ViewGroup)
			{
				ViewGroup rootGroup = (ViewGroup) rootView;

				for (int i = 0; i < rootGroup.getChildCount(); i++)
				{
					applyFonts(context, rootGroup.getChildAt(i));
				}
			} else if (rootView instanceof TextView)
			{
				if (rootView.getId() != R.id.mainTitle)
				{
					Log.e(TAG, "textview changed");
					((TextView) rootView).setTypeface(teleTypefaceFET);
				}
			} else if (rootView instanceof Button)
			{
				Log.e(TAG, "button changed");
				((Button) rootView).setTypeface(teleTypefaceFET);
			}
		} catch (Exception e)
		{
			Log.e(TAG, "Exception loading fonts", e);
		}
	}

	public static boolean shouldSkipFonts()
	{
		return false;
	}
}
