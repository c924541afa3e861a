/*
 * Wraps a CacheSystem that holds one MountFileCache per store path and hands out MountFile views
 * of them. It also offers listing and existence checks through the mount connection. Each lookup
 * first drops a cached entry and its cache-manager record when the local data file is gone. It
 * then either refreshes the existing entry against the current connection or creates and registers
 * a new one. The lookups are synchronized, so the check-then-register on the shared map runs as
 * one step.
 */
package com.quatafen.ecloud.mount;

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

public class MountCacheSystem {

	public CacheSystem sys;

	/**
	 * A null option leaves a CacheSystem with no cipher or store option until setOption supplies
	 * one.
	 */
	public MountCacheSystem(StoreOption so) {
		try {
			sys = new CacheSystem();
			if (so != null) {
				sys.initCipher(so.getString("dataKey"));
				sys.setStoreOption(so);
			}
		} catch (Exception e) {
			Logger.error("BlobCacheSystem: " + e.getMessage());
		}
	}

	public CacheSystem getCacheSystem() {
		return sys;
	}

	public void setCacheSystem(CacheSystem cs) {
		sys = cs;
	}

	private boolean hasFileCache(String storePath) {
		return sys.hasFileCache(storePath);
	}

	private void checkLocalFileExisted(String storePath) {
		String localFile = ImUtils.getDataOutFullFile(sys.getStoreOption().getType(), storePath);
		File f = new File(localFile);
		if (!f.exists()) {
			sys.removeFileCache(storePath);
			ImCacheManager mg = ImCacheManager.getInstance();
			// A path that splits into two parts is removed by bucket and object, and a single part
			// by itself; any other split leaves the record in place.
			String[] vs = ImUtils.splitS3String(storePath);
			if (vs.length == 2) {
				mg.delRecord(vs[0], vs[1]);
			} else if (vs.length == 1) {
				mg.delRecord(vs[0]);
			}
		}
	}

	public synchronized FileCache getFileCache(String storePath) throws Exception {
		FileCache fc = null;
		MountFileCache blobfc = null;
		checkLocalFileExisted(storePath);

		if (hasFileCache(storePath)) {
			fc = sys.getFileCache(storePath);
			blobfc = (MountFileCache) fc;
			blobfc.setConnect(getOption().getConnect());	//每次打开一次文件都重新设置一次
			blobfc.getNfs3File(true);
			// Block data is built on reuse if absent, otherwise reloaded so it follows the
			// refreshed NFS file.
			if (fc.getBlockData() == null) {
				blobfc.createBlockData();
			} else {
				blobfc.reload();
			}
		} else {
			fc = new MountFileCache(sys.getStoreOption(), storePath);
			blobfc = (MountFileCache) fc;
			// A new entry is registered only when the remote blob exists; otherwise null is
			// returned and nothing is stored.
			if (!((MountFileCache) fc).isBlobExisted()) {
				File p = blobfc.getNfs3File(false);
				Logger.error(p.getParent() + "/" + p.getName() + " is not existed.");
				fc = null;
				return null;
			}
			sys.setFileCache(storePath, fc);
		}
		blobfc.checkDownMark();
		return fc;
	}

	public synchronized CacheFile getCacheFile(String fileName) throws Exception {
		FileCache fc = getFileCache(fileName);
		if (fc == null) {
			return null;
		}
		fc.checkFreeSpace();
		return new MountFile(fc);
	}

	public synchronized MountFile getCacheFile(String storePath, String localFile) throws Exception {
		FileCache fc = null;
		MountFileCache blobfc = null;
		checkLocalFileExisted(storePath);
		if (hasFileCache(storePath)) {
			fc = sys.getFileCache(storePath);
			blobfc = (MountFileCache) fc;
			blobfc.setConnect(getOption().getConnect());
			// Unlike the single-argument lookup, this one does not check that the blob exists. For
			// a reused entry with no localFile, the local name is rebuilt from the store type.
			if (localFile == null) {
				localFile = ImUtils.getDataOutFullFile(getOption().getType(), storePath);
				fc.setFileName(localFile);
			}
		} else {
			fc = new MountFileCache((MountOption) sys.getStoreOption(), null, storePath, localFile);
			blobfc = (MountFileCache) fc;

			sys.setFileCache(storePath, fc);
		}
		blobfc.checkDownMark();
		return new MountFile(fc);
	}

	public void setOption(StoreOption opt) {
		try {
			if (opt == null)
				throw new Exception("blobOption " + EcloudMessage.get().getMessage("cloud.isnull"));
			// The first option is stored before doConnect because getOption reads it back from the
			// cache system; any failure here is only logged.
			if (this.getOption() == null) {
				sys.setStoreOption(opt);
			}
			this.getOption().doConnect((MountOption) opt);
			sys.initCipher(opt.getString("dataKey"));
			sys.setStoreOption(opt);
			sys.reset();
		} catch (Exception en) {
			Logger.error("Connect blob: ", en);
		}
	}

	public MountOption getOption() {
		return (MountOption) sys.getStoreOption();
	}

	public List<String> getRootPathList(String path) {
		List<String> buckets = null;
		try {
			MountConnect conn = this.getOption().getConnect();
			buckets = conn.listRootPath(path);
		} catch (Exception e) {
			Logger.error("BlobCacheSystem.getObjectList: " + e.getMessage());
		}
		return buckets;
	}

	public List<String> getPathList(String path) {
		List<String> buckets = null;
		try {
			buckets = new ArrayList<String>();
			MountConnect conn = this.getOption().getConnect();
			List<File> paths = conn.listSubNfsPath(path, true);
			String tmp = null;
			for (File f : paths) {
				tmp = conn.getCanonicalFileName(f.getPath(), path);
				// Several listed paths can map to one canonical name, so duplicates are dropped
				// and first-seen order is kept.
				if (!buckets.contains(tmp))
					buckets.add(tmp);
			}
		} catch (Exception e) {
			Logger.error("BlobCacheSystem.getObjectList: " + e.getMessage());
		}
		return buckets;
	}

	public List<String> getObjectList(String path, String prefix) {
		List<String> objects = null;
		try {
			MountConnect conn = this.getOption().getConnect();
			if (prefix == null || prefix.isEmpty()) {
				objects = conn.listFile(path);
			} else {
				objects = conn.listFile(path, prefix);
			}
		} catch (Exception e) {
			Logger.error("BlobCacheSystem.getObjectList: " + e.getMessage());
		}
		return objects;
	}

	public boolean has(String fileName) throws Exception {
		MountConnect connect = this.getOption().getConnect();
		// Blank names answer false without asking the connection.
		if (!StringUtils.isSpaceString(fileName)) {
			return connect.hasFile(fileName);
		} else {
			return false;
		}
	}

	public void close() {
		// Clearing sys and setting it to null makes repeated close calls do nothing.
		if (sys != null) {
			sys.clear();
			sys = null;
		}
	}

}
