/*
 * Turns connectivity broadcasts into calls on registered listeners: onReceive records whether the
 * active network is connected, then tells every listener, and a listener added later is told the
 * last recorded state at once.
 */
package com.dalrebex.crowdsource.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.HashSet;
import java.util.Set;

/**
 * Follows connectivity broadcasts and tells each listener whether the network is up.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

	public interface NetworkStateReceiverListener {
		void networkAvailable();

		void networkUnavailable();
	}

	private final Set<NetworkStateReceiverListener> listeners = new HashSet<>();
	/**
	 * Null until the first broadcast arrives, so listeners added before then hear nothing.
	 */
	private Boolean connected = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		// No connectivity service or no active network counts as disconnected.
		connected = info != null && info.isConnected();
		for (NetworkStateReceiverListener listener : listeners)
			notifyState(listener);
	}

	public void addListener(NetworkStateReceiverListener listener) {
		listeners.add(listener);
		// A listener already in the set is still notified again.
		notifyState(listener);
	}

	public void removeListener(NetworkStateReceiverListener listener) {
		listeners.remove(listener);
	}

	private void notifyState(NetworkStateReceiverListener listener) {
		if (connected == null)
			return;
		if (connected)
			listener.networkAvailable();
		else
			listener.networkUnavailable();
	}
}
