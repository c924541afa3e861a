/*
 * Carries the cache directory, block size and minimum free space. Both constructors first apply
 * defaults through initDefault, and the three-argument one then overrides each argument that is
 * not null. The cache path comes from AutoConfig through the bean factory in Consts, so that
 * factory must be set first.
 */
package com.quatafen.ecloud.vm.config;

public class CacheConfig {
	private String cachePath;
	private int blockSize;
	private long minFreeSpace;
	
	public CacheConfig(){
		initDefault();
	}
	
	public String getCachePath() {
		return cachePath;
	}
	public void setCachePath(String cachePath) {
		this.cachePath = cachePath;
	}
	public int getBlockSize() {
		return blockSize;
	}
	public void setBlockSize(int blockSize) {
		this.blockSize = blockSize;
	}
	public long getMinFreeSpace() {
		return minFreeSpace;
	}
	public void setMinFreeSpace(long minFreeSpace) {
		this.minFreeSpace = minFreeSpace;
	}
	
	@Override
	public String toString() {
		return "CacheConfig [cachePath=" + cachePath + ", blockSize=" + blockSize + ", minFreeSpace=" + minFreeSpace
				+ "]";
	}

	/**
	 * A relative cachePath is placed under startHome/qvm/; for example, "cache" gives
	 * /h/qvm/cache. Unlike in initDefault, a failed lookup here propagates to the caller.
	 */
	public CacheConfig(String cachePath, Integer blockSize, Long minFreeSpace) {
		initDefault();
		if(cachePath != null){
			AutoConfig ac = Consts.instance().beanFactory.getBean(AutoConfig.class);
			this.cachePath = ac.getStartHome() + "/qvm/" + cachePath;
		}
		if(blockSize != null){
			this.blockSize = blockSize;
		}
		if(minFreeSpace != null){
			this.minFreeSpace = minFreeSpace;
		}
	}
	
	private void initDefault(){
		AutoConfig ac = null;
		try {
			// Lookup failures are swallowed, which leaves cachePath null while the numeric
			// defaults still apply.
			ac = Consts.instance().beanFactory.getBean(AutoConfig.class);
			cachePath = ac.getStartHome() + "/qvm/cache";
		} catch (Exception e) {
		}
		// 2 GiB is 2147483648 bytes; the 2L forces long arithmetic because the int product would
		// overflow. The block size default is 1 MiB, which is 1048576 bytes.
		minFreeSpace = 2L * 1024 * 1024 * 1024;
		blockSize = 1024 * 1024;
	}
}
