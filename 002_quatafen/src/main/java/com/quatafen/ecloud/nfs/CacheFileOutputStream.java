/*
 * Collects written bytes for a remote file and, on close, uploads them through the NfsConnect in
 * m_helpInfo and records the local copy in ImCacheManager. In append mode the current remote
 * content is first copied into the target stream, so new writes land after it. Small files are
 * held in memory and larger ones in the local file at fileName. Without append, writing starts
 * from an empty in-memory buffer. The upload method, the local copy and the recorded timestamp all
 * follow from which stream type was chosen.
 */
package com.quatafen.ecloud.nfs;

import com.emc.ecs.nfsclient.nfs.NfsGetAttributes;
import com.quatafen.common.Logger;
import com.quatafen.ecloud.util.ImCacheManager;
import com.quatafen.ecloud.util.ImHelpInfo;
import com.quatafen.ecloud.util.ImUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CacheFileOutputStream extends OutputStream {
	private ImHelpInfo m_helpInfo;
	private OutputStream m_outputStream;
	
	public CacheFileOutputStream( boolean bAppend, ImHelpInfo info) {
		m_helpInfo = info;
		if( bAppend ) {
			long fileSize = info.nEnd;
			// The threshold is 5 MiB of the known end offset: nEnd 5242880 stays in memory, while
			// 5242881 goes to the local file.
			if( fileSize <= 5242880 )
				m_outputStream = getBlobBufferOutputStream();
			else 
				m_outputStream = getBlobFileOutputStream();
		}
		else
			m_outputStream = new ByteArrayOutputStream();
	}
	
	public ByteArrayOutputStream getBlobBufferOutputStream() {
		ByteArrayOutputStream out = null;
		try {
			InputStream ist = ( ( NfsFile )m_helpInfo.oFile ).getInputStream();
			out = new ByteArrayOutputStream();
			byte []buff = new byte[1024];
			int nLen = 0;
			// The copy stops as soon as read returns 0 or -1.
			while ((nLen = ist.read(buff)) > 0)
					out.write(buff, 0, nLen);
			out.flush();
			ist.close();
		}catch( Exception x ) {
			// Failure is fatal only when there was existing content (nEnd above 0). Otherwise it
			// is only logged, and out is returned partly filled, or null if the failure came
			// before it was created.
			Logger.error( "getBlobBufferOutputStream: " + x.getMessage() );
			if( m_helpInfo.nEnd > 0 ) // a new file has no content to keep
				throw new IllegalStateException( "getBlobBufferOutputStream: " + x.getMessage(), x );
		}
		
		return out;
	}

	public FileOutputStream getBlobFileOutputStream() {
		FileOutputStream ost = null;
		try {
			InputStream ist = ( ( NfsFile )m_helpInfo.oFile ).getInputStream();
			String outFile = m_helpInfo.fileName;
			// Opening the FileOutputStream truncates the local file, which is then rebuilt from
			// the remote content. The stream stays open for later writes and is closed in
			// saveData.
			ost = new FileOutputStream( outFile );
			byte []buff = new byte[1024];
			int nLen = 0;
			while ((nLen = ist.read(buff)) > 0)
					ost.write(buff, 0, nLen);
			ost.flush();
			ist.close();
			return ost;
		}catch( Exception x ) {
			Logger.error( "getBlobFileOutputStream: " + x.getMessage() );
			throw new IllegalStateException( "getBlobFileOutputStream: " + x.getMessage(), x );
		}
	}

	@Override
	public void write(int b) throws IOException {
		m_outputStream.write( b );
	}

	@Override
	public void write(byte[] bytes) throws IOException {
		write(bytes, 0, bytes.length);
	}
	
	@Override
	public void write(byte[] bytes, int off, int len) throws IOException {
		// These are the same argument checks as OutputStream, and the off + len >= 0 test catches
		// int overflow.
		if (bytes == null) {
            throw new NullPointerException();
        }else if( off >= 0 && off <= bytes.length && len >= 0 && 
        	      off + len <= bytes.length && off + len >= 0) {
        } else {
            throw new IndexOutOfBoundsException();
        }

        if (len == 0) {
            return;
        }

        m_outputStream.write(bytes, off, len);
        // Each write is flushed at once, so a file-backed stream has its bytes on disk before
        // close.
        m_outputStream.flush();
	}
	
	private void saveData() {
		try {
			long lastTime = 0;
			long fileSize = 0;
			ImUtils.getCacheSystem();
			NfsConnect connect = ( NfsConnect )m_helpInfo.oClient;
			String storePath = m_helpInfo.objectName; // bucketName is the NFS root itself
			// On the file-backed path the local file already holds everything, so it is closed and
			// uploaded in chunks. lastTime stays 0 here and is taken from the local file further
			// down.
			if( m_outputStream instanceof FileOutputStream ) {
				m_outputStream.close();
				File file = new File( m_helpInfo.fileName );
				fileSize = file.length();
				if( !connect.uploadFilesByChunk(storePath, file) )
					throw new IOException( storePath + " upload false." );
			}
			else if( m_outputStream instanceof ByteArrayOutputStream ){
				ByteArrayOutputStream ost = ( ByteArrayOutputStream )m_outputStream;
				fileSize = ost.toByteArray().length;
				if( !connect.uploadBuffer(storePath, ost.toByteArray()) )
					throw new IOException( storePath + " upload false." );
				// Remote attributes read after the upload give the mtime kept as lastTime and a
				// size checked against the buffer. A size mismatch is only logged.
				NfsGetAttributes status = connect.getHeader( m_helpInfo.objectName );
				lastTime = status.getMtime().getTimeInMillis();
				long cloudLeng = status.getSize();
				if( cloudLeng != fileSize )
					Logger.error( "blob upload false." );
				// The buffer is written to the local file so the cached copy matches what was
				// uploaded.
				FileOutputStream fo = new FileOutputStream( m_helpInfo.fileName );
				fo.write(  ost.toByteArray() );
				fo.close();
				m_outputStream.close();
			}
			else {
				Logger.warn( "upload outputstream not support." );
			}
			File f = new File( m_helpInfo.fileName );
			// The local file takes the remote mtime when one was read, so the file timestamp and
			// the cache record agree.
			if( lastTime > 0 )
				f.setLastModified( lastTime );
			else
				lastTime = f.lastModified();
			ImCacheManager mgr = ImCacheManager.getInstance();
			mgr.addRecord( m_helpInfo.storeType, m_helpInfo.bucketName, m_helpInfo.objectName, m_helpInfo.fileName, lastTime );
		}catch( Exception x ) {
			// Any failure, including a false upload result, surfaces from close as an
			// IllegalStateException.
			Logger.error( "close: " + x.getMessage() );
			throw new IllegalStateException( "close: " + x.getMessage(), x );
		}
	}
	
	public void close() {
		// Upload and the cache record happen only here, so written data is not sent anywhere until
		// close.
		saveData();
	}
}
