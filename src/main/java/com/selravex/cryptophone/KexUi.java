/*
 * Texts and actions a key exchange panel needs, implemented by ContactKex.
 */
package com.selravex.cryptophone;

interface KexUi {

	String getHashPrefix();
	String getHashSuffix();
	String getPrimaryButtonText();
	String getCancelButtonText();
	String getStatusText();
	void performPrimaryAction();
	void cancelKeyExchange();
}
