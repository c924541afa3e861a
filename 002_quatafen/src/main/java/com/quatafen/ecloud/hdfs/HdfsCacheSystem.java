/*
 * Keeps a map from HDFS paths to HdfsFileCache entries inside a shared CacheSystem and hands out
 * HdfsFile wrappers for them, plus listing and existence queries over the HdfsConnect held by the
 * store option. Each lookup first checks that the path's local data file is still on disk. If that
 * file is gone, the map entry and its ImCacheManager record are dropped, so a fresh HdfsFileCache
 * is built. Lookups are synchronized on this object, and the stored option must be an HdfsOption
 * because getOption casts it.
 */
package com.quatafen.ecloud.hdfs;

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

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;

public class HdfsCacheSystem {
	/**
	 * Holds the store option, cipher and path-to-cache map that every method reads. After close
	 * sets it to null, other calls throw NullPointerException, which only the listing and has
	 * methods catch.
	 */
	public CacheSystem sys;

	public HdfsCacheSystem( StoreOption so ) {
		// Errors are only logged. With a null option, neither the cipher nor the option is set, so
		// setOption must supply one before any lookup.
		try {
			this.sys = new CacheSystem();
			if( so != null ) {
				sys.initCipher( so.getString( "dataKey" ) );
				sys.setStoreOption( so );
			}
		} catch (Exception x) {
			Logger.error( "HdfsCacheSystem: " + x.getMessage() );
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
	 * The expected local file is derived from the store type and path. When it is missing, the
	 * manager record is deleted by a two-part key if splitS3String yields two pieces, or by a
	 * one-part key if it yields one. Any other length deletes no record.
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

	/**
	 * A cached entry gets the current connection, and its block data is created on first use or
	 * reloaded after that. A new path must exist remotely. Otherwise it is logged, not cached, and
	 * null is returned.
	 */
	public synchronized FileCache getFileCache( String storePath ) throws Exception {
		FileCache fc = null;
		HdfsFileCache blobfc = null;
		checkLocalFileExisted(storePath);
		if( hasFileCache(storePath)) {
			fc = this.sys.getFileCache(storePath);
			blobfc = ( HdfsFileCache ) fc;
			blobfc.setConnect( getOption().getConnect() );
			blobfc.getCloudBlob(true);
			if( fc.getBlockData() == null )
				blobfc.createBlockData();
			else
				blobfc.reload();
		}
		else {
			fc = new HdfsFileCache( this.sys.getStoreOption(), storePath );
			blobfc = ( HdfsFileCache ) fc;
			if( !((HdfsFileCache) fc).isBlobExisted() ) {
				// The path is fetched here only to name it in the log.
				Path p = blobfc.getCloudBlob(false);
				Logger.error( p + " is not existed." );
				fc = null;
				return null;
			}
			
			this.sys.setFileCache(storePath, fc);
		}
		
		blobfc.checkDownMark();
		return fc;
	}

	/**
	 * Null means the remote file was not found. Free space is checked before the wrapper is built.
	 */
	public synchronized CacheFile getCacheFile( String fileName ) throws Exception {
		FileCache fc = getFileCache(fileName);
		if (fc == null)
			return null;
		fc.checkFreeSpace();
		return new HdfsFile(fc);
	}
	
	/**
	 * Unlike getFileCache, this never checks that the remote file exists and never loads block
	 * data. For a cached entry, a non-null localFile is ignored, and a null one resets the name to
	 * the default derived path.
	 */
	public synchronized HdfsFile getCacheFile( String storePath, String localFile ) throws Exception {
		FileCache fc = null;
		HdfsFileCache blobfc = null;
		checkLocalFileExisted(storePath);
		if( hasFileCache(storePath)) {
			fc = this.sys.getFileCache(storePath);
			blobfc = ( HdfsFileCache ) fc;
			blobfc.setConnect( getOption().getConnect() );
			if( localFile == null ) {
				localFile = ImUtils.getDataOutFullFile( getOption().getType(), storePath );
				fc.setFileName( localFile );
			}
		}
		else {
			fc = new HdfsFileCache((HdfsOption) this.sys.getStoreOption(), null, storePath, localFile );
			blobfc = ( HdfsFileCache ) fc;
			this.sys.setFileCache(storePath, fc);
		}
		
		blobfc.checkDownMark();
		return new HdfsFile(fc);
	}

	/**
	 * The first option ever given is stored before doConnect so that getOption is non-null.
	 * doConnect runs on the previously stored option. Any failure is logged and skips the
	 * remaining steps.
	 */
	public void setOption(StoreOption opt) {
		try {
			if (opt == null)
				throw new Exception("blobOption " + EcloudMessage.get().getMessage("cloud.isnull"));
			
			if( getOption() == null )
				this.sys.setStoreOption( opt );
			
			getOption().doConnect((HdfsOption) opt);
			this.sys.initCipher( opt.getString( "dataKey" ) );
			this.sys.setStoreOption( opt );
			this.sys.reset();
		} catch (Exception e) {
			Logger.error("Connect blob: ", e);
		}
	}
	
	public HdfsOption getOption() {
		return ( HdfsOption )this.sys.getStoreOption();
	}

	/**
	 * A failure returns null rather than an empty list.
	 */
	public List<String> getRootPathList( String path ) {
		List<String> buckets = null;
		try {
			HdfsConnect conn = getOption().getConnect();
			buckets = conn.listRootPath( path );
		} catch (Exception e) {
			Logger.error("HdfsCacheSystem.getObjectList: " + e.getMessage());
		}

		return buckets;
	}
	
	/**
	 * The list exists before the connection is fetched, so a failure returns the entries gathered
	 * so far, possibly none.
	 */
	public List<String> getPathList( String path ) {
		List<String> buckets = null;
		try {
			buckets = new ArrayList<>();
			HdfsConnect conn = getOption().getConnect();
			List<FileStatus> paths = conn.listSubPath( path, true );
			for( FileStatus f : paths )
				buckets.add( conn.getFileNameWithPath( f.getPath() ) );
		} catch (Exception e) {
			Logger.error("HdfsCacheSystem.getObjectList: " + e.getMessage());
		}

		return buckets;
	}

	public List<String> getObjectList(String path, String prefix) {
		List<String> objects = null;
		try {
			HdfsConnect conn = getOption().getConnect();
			if( prefix != null && !prefix.isEmpty() )
				objects = conn.listFile(path, prefix);
			else
				objects = conn.listFile(path);
		} catch (Exception e) {
			Logger.error("HdfsCacheSystem.getObjectList: " + e.getMessage());
		}

		return objects;
	}
	
	/**
	 * The connection is fetched before the blank check, so a missing option is logged and gives
	 * false.
	 */
	public boolean has(String storePath) {
		try {
			HdfsConnect connect = getOption().getConnect();
			if ( StringUtils.isSpaceString(storePath))
				return false;
			return connect.hasPath(storePath);
		} catch (Exception e) {
			Logger.error(e);
		}

		return false;
	}
	
	/**
	 * A repeat call does nothing.
	 */
	public void close() {
		if( this.sys != null ) {
			this.sys.clear();
			this.sys = null;
		}
	}
}
