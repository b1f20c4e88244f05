package com.selravex.cryptophone;

// Used to notify a list that the state has changed
interface RefreshListener {
	/**
	 * Called after a key exchange button changes state, before the list redraws.
	 */
	void onRefresh();
}
