/*
 * A layer type with no members beyond what LoadableLayer provides.
 */
package com.zalvivo.layers;

import com.zalvivo.utils.LoadableLayer;

public class ZalvivoBox extends LoadableLayer {
	
}
