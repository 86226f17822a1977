/*
 * Adapts version-manager callbacks to the public ready callback, forwarding progress and failure
 * and turning the version string into an integer. When the callback is null, every method does
 * nothing.
 */
package com.solvetra.jsview;

class VersionReadyAdapter implements JsViewCoreSync.CoreCallback {
	private final JsView.JsViewReadyCallback readyCallback;

	VersionReadyAdapter(final JsView.JsViewReadyCallback callback) {
		readyCallback = callback;
	}

	@Override
	public void onProgress(int total, int downloaded, int speed, int progress, String msg) {
		if (readyCallback != null) {
			readyCallback.onDownloadProgress(total, downloaded, speed, progress, msg);
		}
	}

	@Override
	public void onFailed(String reason) {
		if (readyCallback != null) {
			readyCallback.onVersionFailed(reason);
		}
	}

	@Override
	public void onInfoReady(JsViewCoreSync.CoreInfo info) {
		if (readyCallback != null) {
			String tmpVer = info.version;
			// Everything from the first underscore on is dropped before parsing, so "25_3" becomes
			// 25. A string without an underscore is parsed whole.
			if (tmpVer.contains("_")) {
				tmpVer = tmpVer.substring(0, tmpVer.indexOf("_"));
			}
			int versionCode = Integer.parseInt(tmpVer);
			readyCallback.onVersionReady(versionCode);
		}
	}
}
