/*
 * Implements im_close: it clears the cache system obtained from ImUtils and returns null. optimize
 * returns the node unchanged.
 */
package com.quatafen.lib.acloud.function;

import com.quatafen.dm.Context;
import com.quatafen.ecloud.util.ImUtils;
import com.quatafen.expression.Function;
import com.quatafen.expression.Node;

/**
 * im_close
 *
 *
 */
public class ImClose extends Function {
	
    public Node optimize(Context ctx) {
        return this;
    }

    public Object calculate(Context ctx) {
    	
        ImUtils.getCacheSystem().clear();
        return null;
    }
}
