/*
 * Connectivity callback with two modes, selected by kind. With kind 0 it tracks the current
 * network in ViewerHub: a new network is stored and a NetworkChangeTask is posted 1500 ms later,
 * while capability changes and losses post a DelayedToggle for the hub. Any other kind submits
 * voice work for the store on availability and capability changes once the voice model is ready.
 */
package app.core;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

public final class NetworkWatcher extends ConnectivityManager.NetworkCallback {
	public final int kind;

	@Override
	public void onAvailable(Network network) {
		switch (kind) {
			case 0: {
				var previous = ViewerHub.network;
				// True only when a different network replaces a known one; the first network after
				// none gives false.
				var changed = previous != null && !previous.equals(network);
				if (!network.equals(ViewerHub.network)) {
					ViewerHub.network = network;
					ViewerHub.workerHandler.postDelayed(new NetworkChangeTask(changed), 1500);
				}
				break;
			}
			default: {
				if (VoiceManager.modelRef.isReady()) {
					VoiceManager.submitWork(ViewerHub.getStore());
				}
			}
		}
	}

	@Override
	public void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
		switch (kind) {
			case 0: {
				var hub = ViewerHub.getHub();
				if (hub != null) {
					var connected = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
					ViewerHub.workerHandler.post(new DelayedToggle(connected, false, hub));
				}
				break;
			}
			default: {
				if (VoiceManager.modelRef.isReady()) {
					VoiceManager.submitWork(ViewerHub.getStore());
				}
			}
		}
	}

	@Override
	public void onLost(Network network) {
		switch (kind) {
			case 0: {
				var hub = ViewerHub.getHub();
				if (hub != null) {
					ViewerHub.workerHandler.post(new DelayedToggle(false, true, hub));
				}
				break;
			}
			default: {
				super.onLost(network);
			}
		}
	}

	public NetworkWatcher(int kind) {
		this.kind = kind;
	}
}
