package com.quatafen.ecloud.util;

import com.quatafen.common.Logger;

import java.io.IOException;
import java.io.InputStream;

/**
 * InputStream wrapper that delegates to another stream.
 */
public class InputStreamMem extends InputStream { 
	private boolean bThreadQuit ;
	private InputStream inputStream;

	/**
	 * Construct a InputStream object.
	 * 
	 * @param in
	 *            stream to be read
	 * @param bThreadQuit
	 *            close flag
	 * @throws IOException
	 *             if an I/O error is found
	 */
	public InputStreamMem(InputStream in, boolean bThreadQuit) throws IOException {

		try {	
			this.inputStream = in;
			this.bThreadQuit = false;
		} catch (Exception x) {
			Logger.error("RandomAccessCacheFile " + x.getMessage() );
		}
	}


	/**
	 * Close the stream and the wrapped stream.
	 * 
	 * @throws IOException
	 *             if an I/O error is found
	 */
	@Override
	public void close() throws IOException {
		super.close(); 
		
		// With the flag set, the wrapped stream is closed on an ImCloseThread, so close() does not
		// wait for it.
		if( bThreadQuit ){
			ImCloseThread content = new ImCloseThread( inputStream );
			content.start();
		}
		else
		{
			inputStream.close();
			inputStream = null;
		}
	}

	/**
	 * An IOException is printed and reported as 0 bytes skipped.
	 */
	@Override
	public long skip(long n) {

		try {
			return inputStream.skip(n);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}

	@Override
	public int read() throws IOException {
		return inputStream.read();
	}

	@Override
	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {

		len = inputStream.read(b, off, len);

		return len;
	}

}
