/*
 * Declares a single no-argument callback, onWidgetLoaded, that implementers must provide.
 */
package com.selmelor.lite.sdk.widget;

public interface CSAdViewListener {
	public abstract void onWidgetLoaded();
}
