/*
 * One mutable Object slot that code can set and read later.
 */
package com.sohu.android.plugin.internal;

class ResultHolder {
	Object result;
}
