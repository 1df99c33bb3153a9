/*
 * Receives an intent together with the service record it resolved to.
 */
package com.sohu.android.plugin.internal;

import android.content.Intent;

interface ResultCallback {
	void onResolved(Intent intent, ServiceRecord record);
}
