/*
 * Moves an object within the default remote store, or hands the call to a local MoveFile when no
 * default store or store provider is configured. doQuery reads the source from the first argument
 * and the destination from the second. Each is either a path string or an array of a path plus a
 * partition number or Sequence; a bare Integer or Sequence second argument instead names source
 * partitions. Paths are split into bucket and object name, except on nnfs, nfs, mount and hdfs
 * stores, which take the whole string as the object name. Any exception is logged and the result
 * is false.
 */
package com.quatafen.lib.acloud.function;

import com.quatafen.common.Logger;
import com.quatafen.dm.Sequence;
import com.quatafen.ecloud.env.CacheSystem;
import com.quatafen.ecloud.env.RemoteStoreManager;
import com.quatafen.ecloud.env.StoreProvider;
import com.quatafen.ecloud.resources.EcloudMessage;
import com.quatafen.ecloud.util.ImUtils;
import com.quatafen.expression.fn.MoveFile;

import java.util.List;

/**
 * ImMove函数实现
 */
public class ImMove extends ImFunction {

	protected Object doQuery(Object[] objs) {
		boolean bRet = false;
		try {

			if (objs == null || objs.length < 1) {
				throw new Exception("Qmove " + EcloudMessage.get().getMessage("cloud.paramSize.error"));
			}

			RemoteStoreManager ins = RemoteStoreManager.instance();
			if (ins != null && ins.getDefault() == null)
				return doLocalMove(objs);
			StoreProvider sp = ins.getDefault().getStoreProvider();
			if (sp == null)
				return doLocalMove(objs);
			String[] ss = null;
			Object[] os = null;

			String bucketName = "";
			String objectName = "";
			int nPart = -1;
			Sequence partSeq = null;
			boolean bBucketNull = false;
			// These store types address files by path alone, so a one-part split is taken as the
			// object name and the destination string is used whole.
			if (sp.getType().equals("nnfs") || sp.getType().equals("nfs") || sp.getType().equals("mount")
					|| sp.getType().equals("hdfs") || ins.getDefault() == null) {
				// URL文件 不允许指定bucket
				bBucketNull = true;
			}

			// 源文件信息
			if (objs[0] instanceof String) {
				ss = ImUtils.splitS3String(objs[0].toString());
				// A two-part split gives bucket and object; a one-part split is accepted as an
				// object name only on bucket-less stores, otherwise objectName stays empty and the
				// check below throws.
				if (ss.length == 2) {
					bucketName = ss[0];
					objectName = ss[1];
				} else if (bBucketNull) {
					objectName = ss[0];
				}

				// 第2个参数内容
				if (objs.length >= 2 && objs[1] instanceof Integer)
					nPart = (int) objs[1];
				else if (objs.length >= 2 && objs[1] instanceof Sequence)
					partSeq = (Sequence) objs[1];

			} else if (objs[0] instanceof Object[]) {
				os = (Object[]) objs[0];
				if (os[0] != null && os[0] instanceof String) {
					ss = ImUtils.splitS3String(os[0].toString());
					if (ss.length == 2) {
						bucketName = ss[0];
						objectName = ss[1];
					} else if (bBucketNull) {
						objectName = ss[0];
					}
				}

				// 第2个参数内容
				if (os.length >= 2 && os[1] instanceof Integer)
					nPart = (int) os[1];
				else if (os.length >= 2 && os[1] instanceof Sequence)
					partSeq = (Sequence) os[1];
			} else
				Logger.error("bucket paramType error.");

			// The cache system is created and installed on the remote store before the name
			// checks, so it is set even when validation then fails.
			CacheSystem sys = sp.createCacheSystem();
			ImUtils.getRemoteStore().setCacheSystem(sys);
			if (objectName.isEmpty())
				throw new Exception("QMove objectName is null.");
			if (bucketName.isEmpty() && !bBucketNull)
				throw new Exception("QMove bucketName is null.");

			// Strips one trailing slash, e.g. bucket "data/" becomes "data".
			if (bucketName.endsWith("/"))
				bucketName = bucketName.substring(0, bucketName.length() - 1);

			// 目标文件信息
			String dstObjectName = "";
			String dstBucketName = "";
			int nDstPart = -1;
			Sequence dstPartSeq = null;
			if (objs.length >= 2 && objs[1] instanceof String) {
				if (bBucketNull) {
					dstObjectName = objs[1].toString();
				} else {
					ss = ImUtils.splitS3String(objs[1].toString());
					if (ss.length == 2) {
						dstBucketName = ss[0];
						dstObjectName = ss[1];
					} else if (ss.length == 1) // 只有objectName
					{
						// With only an object name, the destination bucket is the first element
						// that splitS3Filename returns for the source path string.
						String[] vs = ImUtils.splitS3Filename(
								(objs[0] instanceof Object[] ? ((Object[]) objs[0])[0] : objs[0]).toString());
						dstBucketName = vs[0];
						dstObjectName = ss[0];
					}
				}
			} else if (objs.length >= 2 && objs[1] instanceof Object[]) {
				os = (Object[]) objs[1];
				if (os[0] != null && os[0] instanceof String) {
					if (bBucketNull) {
						dstObjectName = os[0].toString();
					} else {
						ss = ImUtils.splitS3String(os[0].toString());
						if (ss.length == 2) {
							dstBucketName = ss[0];
							dstObjectName = ss[1];
						} else if (ss.length == 1) {
							String[] vs = ImUtils.splitS3Filename(
									(objs[0] instanceof Object[] ? ((Object[]) objs[0])[0] : objs[0]).toString());
							dstBucketName = vs[0];
							dstObjectName = ss[0];
						}
					}
				}

				if (os.length >= 2 && os[1] instanceof Integer)
					nDstPart = (int) os[1];
				else if (os.length >= 2 && os[1] instanceof Sequence)
					dstPartSeq = (Sequence) os[1];
			}
			if (dstBucketName != null && dstBucketName.endsWith("/"))
				dstBucketName = dstBucketName.substring(0, dstBucketName.length() - 1);

			if (ins.getDefault() == null) // 本地集群
			{
				MoveFile file = new MoveFile();
				file.setParam(param);
				return file.calculate(m_ctx);
			}

			// .ctx objects may be moved partition by partition; a single int partition becomes a
			// one-element array, and destination partitions are turned into file names the same
			// way.
			if (objectName.toLowerCase().endsWith(".ctx")) {
				// 区集合
				int[] partitions = null;
				if (partSeq != null)
					partitions = partSeq.toIntArray();
				if (nPart > -1)
					partitions = new int[] { nPart };

				// 目标区集合
				int[] dstPartitions = null;
				if (dstPartSeq != null)
					dstPartitions = dstPartSeq.toIntArray();
				if (nDstPart > -1)
					dstPartitions = new int[] { nDstPart };
				List<String> dstParts = null;
				if (dstPartitions != null)
					dstParts = ImUtils.getPartitionFiles(dstObjectName, dstPartitions);

				// 移动多个文件
				if (partitions != null) {
					List<String> parts = ImUtils.getPartitionFiles(objectName, partitions);
					int i = 0;
					for (String item : parts) {

						// Destinations pair with source partitions by index; when dstParts runs
						// out, later items reuse the last name assigned, and with no destination
						// partitions every item uses the original dstObjectName.
						if (dstParts != null && dstParts.size() > i)
							dstObjectName = dstParts.get(i);
						i = i + 1;

						String src = ImUtils.getStorePath(bucketName, item);
						String dst = "";
						if (dstObjectName != null && !dstObjectName.isEmpty()) {
							dst = ImUtils.getStorePath(dstBucketName, dstObjectName);
							bRet = sp.move(sp.getStoreOption(), src, dst, option);
						} else {
							bRet = sp.move(sp.getStoreOption(), src, null, option);
						}
						// Stops at the first failed move and returns false, leaving earlier
						// partitions already moved.
						if (!bRet) {
							Logger.error(src + " move to " + dst + " false.");
							break;
						}
					}
					return bRet;
				}
			}
			// Non-.ctx objects, or .ctx objects without partitions, take a single move; null is
			// passed as the destination when none was given.
			if (dstObjectName != null && !dstObjectName.isEmpty())
				bRet = sp.move(sp.getStoreOption(), ImUtils.getStorePath(bucketName, objectName),
						ImUtils.getStorePath(dstBucketName, dstObjectName), option);
			else
				bRet = sp.move(sp.getStoreOption(), ImUtils.getStorePath(bucketName, objectName), null, option);

		} catch (Exception e) {
			Logger.error("ImMove: " + e.getMessage());
		}
		return bRet;
	}

	/**
	 * Delegates to MoveFile with this function's option and parameter tree, evaluated in m_ctx, so
	 * the local move works from the parameter tree rather than objs.
	 */
	private Object doLocalMove(Object[] objs) {
		MoveFile file = new MoveFile();
		file.setOption(option);
		file.setParam(param);
		return file.calculate(m_ctx);
	}

}
