/*
 * Callbacks through which a loading layer reports its progress and completion.
 */
package com.zalvivo.utils;

public interface LoadableLayerListener
{
	public void onLoadComplete();
	public void onAssetLoaded();
}
