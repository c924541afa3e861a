// Stand-in for the host engine (not rebuilt): only the members that the built files call.
package com.quatafen.ide.spl;

/**
 * The IDE's view of a cloud client. The built implementation marks none of its methods as
 * overriding one of this interface, so it declares none.
 */
public interface ICloudClient {
}
