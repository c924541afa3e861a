/*
 * Exposes the input stream that a cloud-backed random-access source reads from.
 */
package com.quatafen.ecloud.util;

import java.io.InputStream;

public interface RandomAccessCloud {
	public InputStream getCloudInputStream();
}
