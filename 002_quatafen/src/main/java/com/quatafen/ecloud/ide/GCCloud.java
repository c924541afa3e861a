/*
 * Cloud storage type codes, the full list of them and the list currently offered, a display-name
 * map and a few defaults, all held in static fields. STORE_TYPES, typeDispMap and
 * DEFAULT_CONNECT_TIMEOUT are not final, so other code may replace them at run time.
 */
package com.quatafen.ecloud.ide;

import java.util.Map;
import java.util.TreeMap;

/**
 * 云存储类型常量
 */
public class GCCloud {
	/**
	 * S3
	 */
	public static final String TYPE_S3 = "S3";
	/**
	 * azure
	 */
	public static final String TYPE_AZURE = "azure";
	/**
	 * gcs
	 */
	public static final String TYPE_GCS = "gcs";
	/**
	 * winhong
	 */
	public static final String TYPE_WINHONG = "winhong";
	/**
	 * NFS
	 */
	public static final String TYPE_NFS = "nfs";
	/**
	 * Mount
	 */
	public static final String TYPE_MOUNT = "mount";
	/**
	 * HDFS
	 */
	public static final String TYPE_HDFS = "hdfs";
	/**
	 * OSS
	 */
	public static final String TYPE_OSS = "oss";
	/**
	 * 存储方式列表
	 */
	public static final String[] ALL_STORE_TYPES = new String[] { TYPE_S3, TYPE_WINHONG, TYPE_GCS, TYPE_NFS,
			TYPE_AZURE, TYPE_MOUNT, TYPE_HDFS, TYPE_OSS };
	/**
	 * 当前支持的存储方式
	 */
	public static String[] STORE_TYPES = new String[] { TYPE_S3, TYPE_WINHONG, TYPE_GCS, TYPE_NFS, TYPE_AZURE, TYPE_HDFS,
			TYPE_OSS, TYPE_MOUNT };

	/**
	 * A TreeMap keeps its entries sorted by type code; it starts empty here.
	 */
	public static Map<String, String> typeDispMap = new TreeMap<String, String>();

	public static int DEFAULT_CONNECT_TIMEOUT = 120;

	public static final String DEFAULT_QVS_CONFIG = "qvsConfig.xml";

}
