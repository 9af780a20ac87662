/*
 * Defines a single-method contract for any implementing object to return a DialogMessage.
 */
package com.bravelin.util;

public interface DialogMessageObjectHolder {
	public DialogMessage dialogMessageObject();
}
