/*
 * Single-constant enum holding the argument vector of the root check's which su command. The array
 * is shared through a final field, so callers must not modify it.
 */
package com.selravex.cryptophone;

/**
 * Shell commands of the root check; one that runs means su can be found.
 */
enum SuBinaryCheck {
	check_su_binary(new String[] { "/system/xbin/which", "su" });

	final String[] commandArgs;

	SuBinaryCheck(String[] commandArgs) {
		this.commandArgs = commandArgs;
	}
}
