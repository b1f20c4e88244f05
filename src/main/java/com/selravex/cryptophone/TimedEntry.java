/*
 * Holds a number, an index and a time, sorted newest first.
 */
package com.selravex.cryptophone;

	/**
	 * Entry ordered by time, newest first.
	 */
	public final class TimedEntry implements Comparable{
		public final String number;
		public final int index;
		public final long timeMillis;
		
		public TimedEntry(String number, int index, long stamp) {
			this.number = number;
			this.index = index;
			// The stamp is scaled by 1000, so 5 gives 5000.
			timeMillis = stamp * 1000;
		}
		
		@Override
		public final int compareTo(Object another) {
			// Negation puts larger times first, so 5000 against 3000 gives -1.
			return ((new Long(timeMillis).compareTo(((TimedEntry)another).timeMillis))*(-1));
		}
	}
