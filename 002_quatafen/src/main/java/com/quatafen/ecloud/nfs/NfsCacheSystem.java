/*
 * Manages the NFS-backed file caches held in a CacheSystem registry keyed by store path, together
 * with the NfsOption that supplies the connection. The synchronized lookups first discard an entry
 * whose local file is gone. They then reuse or create an NfsFileCache, bind it to the current
 * connection and call checkDownMark before returning it. setOption connects, re-initialises the
 * cipher and resets the registry. The listing and existence methods call the connection directly
 * and log failures instead of throwing them.
 */
package com.quatafen.ecloud.nfs;

import com.emc.ecs.nfsclient.nfs.io.Nfs3File;
import com.quatafen.common.Logger;
import com.quatafen.common.StringUtils;
import com.quatafen.ecloud.env.CacheFile;
import com.quatafen.ecloud.env.CacheSystem;
import com.quatafen.ecloud.env.FileCache;
import com.quatafen.ecloud.env.StoreOption;
import com.quatafen.ecloud.resources.EcloudMessage;
import com.quatafen.ecloud.util.ImCacheManager;
import com.quatafen.ecloud.util.ImUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class NfsCacheSystem {
	/**
	 * Shared registry for every cache lookup; close sets it to null.
	 */
	public CacheSystem sys;

	public NfsCacheSystem( StoreOption so ) {
		try {
			this.sys = new CacheSystem();
			if( so != null ) {
				// The cipher is set up from dataKey before the option is stored.
				sys.initCipher( so.getString( "dataKey" ) );
				sys.setStoreOption( so );
			}
		} catch (Exception x) {
			Logger.error( "BlobCacheSystem: " + x.getMessage() );
		}
	}
	
	public CacheSystem getCacheSystem() {
		return this.sys;
	}
	
	public void setCacheSystem( CacheSystem cs ) {
		this.sys = cs;
	}

	private boolean hasFileCache(String storePath) {
		return this.sys.hasFileCache(storePath);
	}

	/**
	 * If the local copy is missing, the in-memory entry and its ImCacheManager record are removed.
	 * A two-part path deletes by both parts and a one-part path by that part; any other split
	 * leaves the record.
	 */
	private void checkLocalFileExisted(String storePath) {
		String localFile = ImUtils.getDataOutFullFile(this.sys.getStoreOption().getType(), storePath);
		File f = new File( localFile );
		if (!f.exists()) {
			this.sys.removeFileCache(storePath);
			ImCacheManager mg = ImCacheManager.getInstance();
			String[] vs = ImUtils.splitS3String(storePath);
			if( vs.length == 2 )
				mg.delRecord(vs[0], vs[1]);
			else if( vs.length == 1 )
				mg.delRecord(vs[0]);
		}
	}

	public synchronized FileCache getFileCache( String storePath ) throws Exception {
		FileCache fc = null;
		NfsFileCache blobfc = null;
		// Running this first ensures that a vanished local file forces a new NfsFileCache below.
		checkLocalFileExisted(storePath);
		if( hasFileCache(storePath)) {
			fc = this.sys.getFileCache(storePath);
			blobfc = ( NfsFileCache ) fc;
			// A reused entry is rebound to the current connection, which setOption may have
			// replaced.
			blobfc.setConnect( getOption().getConnect() );
			blobfc.getNfs3File(true);
			if( fc.getBlockData() == null )
				blobfc.createBlockData();
			else
				blobfc.reload();
		}
		else {
			fc = new NfsFileCache( this.sys.getStoreOption(), storePath );
			blobfc = ( NfsFileCache ) fc;
			// A new cache is registered only if the remote file exists; otherwise the method
			// returns null and nothing is stored.
			if( !((NfsFileCache) fc).isBlobExisted() ) {
				Nfs3File p = blobfc.getNfs3File(false);
				Logger.error( p.getParent() + "/" + p.getName() + " is not existed." );
				fc = null;
				return null;
			}
			
			this.sys.setFileCache(storePath, fc);
		}
		
		// Runs for both reused and newly created caches.
		blobfc.checkDownMark();
		return fc;
	}

	public synchronized CacheFile getCacheFile( String fileName ) throws Exception {
		FileCache fc = getFileCache(fileName);
		if (fc == null)
			return null;
		// Free space is checked before the cache is wrapped in an NfsFile.
		fc.checkFreeSpace();
		return new NfsFile(fc);
	}
	
	/**
	 * Unlike getFileCache, this variant never checks that the remote file exists. A reused entry
	 * gets a derived local path only when localFile is null.
	 */
	public synchronized NfsFile getCacheFile( String storePath, String localFile ) throws Exception {
		FileCache fc = null;
		NfsFileCache blobfc = null;
		checkLocalFileExisted(storePath);
		if( hasFileCache(storePath)) {
			fc = this.sys.getFileCache(storePath);
			blobfc = ( NfsFileCache ) fc;
			blobfc.setConnect( getOption().getConnect() );
			if( localFile == null ) {
				localFile = ImUtils.getDataOutFullFile( getOption().getType(), storePath );
				fc.setFileName( localFile );
			}
		}
		else {
			fc = new NfsFileCache((NfsOption) this.sys.getStoreOption(), null, storePath, localFile );
			blobfc = ( NfsFileCache ) fc;
			this.sys.setFileCache(storePath, fc);
		}
		
		blobfc.checkDownMark();
		return new NfsFile(fc);
	}

	public void setOption(StoreOption opt) {
		try {
			if (opt == null)
				throw new Exception("blobOption " + EcloudMessage.get().getMessage("cloud.isnull"));
			
			// On the first call the option is stored early, so getOption is non-null for
			// doConnect.
			if( getOption() == null )
				this.sys.setStoreOption( opt );
			
			getOption().doConnect((NfsOption) opt);
			this.sys.initCipher( opt.getString( "dataKey" ) );
			this.sys.setStoreOption( opt );
			// reset runs after the new option and cipher are in place.
			this.sys.reset();
		} catch (Exception e) {
			Logger.error("Connect blob: ", e);
		}
	}
	
	public NfsOption getOption() {
		return ( NfsOption )this.sys.getStoreOption();
	}

	public List<String> getRootPathList( String path ) {
		List<String> buckets = null;
		try {
			NfsConnect conn = getOption().getConnect();
			buckets = conn.listRootPath( path );
		} catch (Exception e) {
			Logger.error("BlobCacheSystem.getObjectList: " + e.getMessage());
		}

		return buckets;
	}
	
	public List<String> getPathList( String path ) {
		List<String> buckets = null;
		try {
			buckets = new ArrayList<>();
			NfsConnect conn = getOption().getConnect();
			List<Nfs3File> paths = conn.listNfsPath( path );
			// substring(1) drops the first character of each path, for example "/a/b" becomes
			// "a/b".
			for( Nfs3File f : paths )
				buckets.add( f.getPath().substring(1) );
		} catch (Exception e) {
			Logger.error("BlobCacheSystem.getObjectList: " + e.getMessage());
		}

		return buckets;
	}

	public List<String> getObjectList(String path, String prefix) {
		List<String> objects = null;
		try {
			NfsConnect conn = getOption().getConnect();
			// A null or empty prefix lists every file under path.
			if( prefix != null && !prefix.isEmpty() )
				objects = conn.listFile(path, prefix);
			else
				objects = conn.listFile(path);
		} catch (Exception e) {
			Logger.error("BlobCacheSystem.getObjectList: " + e.getMessage());
		}

		return objects;
	}
	
	public boolean has(String storePath) {
		try {
			NfsConnect connect = getOption().getConnect();
			// A blank path returns false without calling hasFile.
			if ( StringUtils.isSpaceString(storePath))
				return false;
			return connect.hasFile(storePath);
		} catch (Exception e) {
			Logger.error(e);
		}

		return false;
	}
	
	public void close() {
		if( this.sys != null ) {
			// The registry is cleared before being released.
			this.sys.clear();
			this.sys = null;
		}
	}
}
