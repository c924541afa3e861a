// Stand-in for the host engine (not rebuilt): only the members that the built files call.
package com.quatafen.ide.spl;

public class GMSplSE extends GMSpl {
	/**
	 * The product id for the maker's web service. The stand-in has no such service (ServiceUtil
	 * always fails), so there is no id.
	 */
	public static String getServiceProductId() {
		return null;
	}
}
