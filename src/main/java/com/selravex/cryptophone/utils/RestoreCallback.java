package com.selravex.cryptophone.utils;

/**
 * Receives the result of SecstoreRestoreDialog. The filename is selectedDir + "/" + the listed
 * name.
 */
public interface RestoreCallback
{
	/**
	 * Invoked if the user cancels
	 */
	public abstract void onCancelled();

	/**
	 *
	 * Invoked if a file was chosen
	 *
	 * @param filename -- the path of the chosen secstore file
	 */
	public abstract void onFileChosen(String filename);
}
