/*
 * Loads program cell sets either from files under the engine's main path or, when a StoreOption is
 * given, by downloading the file through a store provider to a local file and parsing that. The
 * extension chooses the parser: "spl" goes to AppUtil.readSPL, and "splx" and "dfx" go to
 * CellSetUtil.readPgmCellSet. With no known extension, readSPL is tried first and, if it throws, a
 * fresh stream is read as the other format. The auto paths retry a name without an extension by
 * appending splx, dfx and spl in that order. Other helpers turn JSON parameter text into
 * ParamList, ArrayList or Sequence form and prepare a cell set's context and job space.
 */
package com.quatafen.ecloud.vm.util;

import com.quatafen.app.common.AppUtil;
import com.quatafen.cellset.datamodel.PgmCellSet;
import com.quatafen.cellset.datamodel.PgmNormalCell;
import com.quatafen.common.Logger;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.Context;
import com.quatafen.dm.Env;
import com.quatafen.dm.FileObject;
import com.quatafen.dm.JobSpace;
import com.quatafen.dm.JobSpaceManager;
import com.quatafen.dm.Param;
import com.quatafen.dm.ParamList;
import com.quatafen.dm.Sequence;
import com.quatafen.ecloud.env.StoreOption;
import com.quatafen.ecloud.env.StoreProvider;
import com.quatafen.ecloud.util.ImUtils;
import com.quatafen.ecloud.vm.common.entity.WrappedParamList;
import com.quatafen.util.CellSetUtil;
import com.quatafen.util.JSONUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SPLFileUtil {


	/**
	 * 读取本机spl文件
	 * @param file 相对主目录的路径
	 * @param auto 文件没有扩展名时，是否自动补扩展名尝试读取
	 */
	public static PgmCellSet toCellSet_local(String file, boolean auto) throws Exception {
		Logger.info("local try find :" + Env.getMainPath() + "/" + file);
		// isFileNoExtension is false whenever the name contains any dot, so auto is switched off
		// both for "a.splx" and for "dir.v2/a".
		boolean fileNoExtension = isFileNoExtension(file);
		if (!fileNoExtension) {
			if (auto) {
				auto = false;
			}
		}
		if (auto) { // 如果file没有跟扩展名，则会尝试自动加扩展名去读取。如果都失败，返回null
			try {
				// Each candidate recurses with auto false, and a missing or unreadable candidate
				// throws and is skipped. For example, "report" tries report.splx, then report.dfx,
				// then report.spl, and returns the first that loads, else null.
				String temp = file + "." + "splx";
				PgmCellSet jdbcToCellSet = toCellSet_local(temp, false);
				if (jdbcToCellSet != null) {
					return jdbcToCellSet;
				} else {
					Logger.info("auto get file" + temp + "return null");
				}
			} catch (Exception e) {
			}
			try {
				String temp = file + "." + "dfx";
				PgmCellSet jdbcToCellSet = toCellSet_local(temp, false);
				if (jdbcToCellSet != null) {
					return jdbcToCellSet;
				} else {
					Logger.info("auto get file" + temp + "return null");
				}
			} catch (Exception e) {
			}
			try {
				String temp = file + "." + "spl";
				PgmCellSet jdbcToCellSet = toCellSet_local(temp, false);
				if (jdbcToCellSet != null) {
					return jdbcToCellSet;
				} else {
					Logger.info("auto get file" + temp + "return null");
				}
			} catch (Exception e) {
			}
			Logger.info(file + " get failed1");
			return null;
		} else {
			// The path is resolved against the main path and rejected if it leads outside that
			// directory.
			PgmCellSet cellSet2 = toCellSet2(resolveMainPathFile(file).getAbsolutePath());
			if (cellSet2 == null) {
				Logger.info(file + " get failed2");
			}
			return cellSet2;
		}
	}


	/**
	 * Resolves file relative to Env.getMainPath(). When the main path is a valid string, both
	 * paths are made canonical and the target must lie inside the main path, so "../x.splx" or a
	 * symbolic link leading outside throws RuntimeException. With no valid main path the check is
	 * skipped.
	 */
	private static File resolveMainPathFile(String file) throws IOException {
		String mainPath = Env.getMainPath();
		File f = new File(mainPath, file);
		if (StringUtils.isValidString(mainPath)) {
			File base = new File(mainPath).getCanonicalFile();
			File target = f.getCanonicalFile();
			if (!target.toPath().startsWith(base.toPath())) {
				throw new RuntimeException("Invalid file path: " + file);
			}
		}
		return f;
	}

	public static PgmCellSet toCellSet2(String absoluteFile) throws Exception {
		PgmCellSet pcs;
		FileObject fileObject = new FileObject(absoluteFile);
		pcs = fileObject.readPgmCellSet();
		return pcs;
	}
	
	/**
	 * Merges the cell set's own parameters into newPl, attaches newPl to a new Context on pcs and
	 * gives that context a job space. Returns the job space id, or null when pcs is null, in which
	 * case newPl is left unchanged.
	 */
	public static String initSpace(PgmCellSet pcs, ParamList newPl) {
		String jsId = null;
		if (pcs != null) {
			Context ctx = new Context();
			ParamList pl = pcs.getParamList();
			if(pl != null) {
				for(int i=0;i<pl.count();i++) {
					Param p = newPl.get(pl.get(i).getName());
					if(p==null) {
						newPl.add(pl.get(i));
					}else {
						// Caller values win: only a missing parameter, or one whose value is null
						// or "", takes the cell set's value. For example, newPl {a=""} with cell
						// set {a=1, b=2} becomes {a=1, b=2}.
						if(p.getValue() == null || "".equals(p.getValue())) {
							p.setValue(pl.get(i).getValue());
						}
					}
				}
			}
			ctx.setParamList(newPl);
			pcs.setContext(ctx);
			// The id comes from the current time in milliseconds, so calls within the same
			// millisecond produce the same id.
			jsId = "jsId_applocal_" + System.currentTimeMillis();
			JobSpace space = JobSpaceManager.getSpace(jsId);
			pcs.getContext().setJobSpace(space);
		}
		return jsId;
	}


	/**
	 * Expects a JSON array of objects with "name" and "value", e.g. [{"name":"n","value":"10"}].
	 * Each value is parsed as a cell constant, and an empty value gives null. Any error is printed
	 * and the parameters read before it are returned, so bad input yields a partial or empty list
	 * instead of an exception.
	 */
	public static WrappedParamList paramSetJsonToParamList(String params) {

		WrappedParamList pl = new WrappedParamList();

		try {
			JSONArray arr = new JSONArray(params);
			if (arr != null) {
				for (int i = 0; i < arr.length(); i++) {
					JSONObject object = arr.getJSONObject(i);
					String name = null;
					name = object.getString("name");
					String strValue = null;
					strValue = object.getString("value");

					Param p = new Param();
					p.setName(name);
					Object o = null;
					if (StringUtils.isValidString(strValue)) {
						o = PgmNormalCell.parseConstValue(strValue);
					}
					p.setValue(o);
					pl.add(p);
				}
				return pl;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return pl;
	}
	
	
	public static PgmCellSet toCellSet(String splFile) throws Exception {
		// With config null this reads locally without the extension retry.
		return toCellSet(null, null, splFile);
	}

	/**
	 * 读流
	 */
	public static PgmCellSet toCellSet(StoreProvider storeProvider, StoreOption config, String splFile)
			throws Exception {
		InputStream stGetInputStream = null;
		PgmCellSet pcs = null;
		try {
			if (config == null) { // 本地路径引擎没有配置存储，就从本地获取
				pcs = toCellSet_local(splFile, false);
			} else {
				stGetInputStream = storeGetInputStream(storeProvider, config, splFile);
				// "spl" is checked first; "splx" does not end with "spl", so the two branches
				// cannot overlap.
				if (splFile.toLowerCase().endsWith("spl")) {
					pcs = AppUtil.readSPL(stGetInputStream);
				} else if (splFile.toLowerCase().endsWith("splx")
						|| splFile.toLowerCase().endsWith("dfx")) {
					pcs = CellSetUtil.readPgmCellSet(stGetInputStream);
				} else { // 没有后缀，试探读取
					boolean isSPLFILE = true;
					try {
						pcs = AppUtil.readSPL(stGetInputStream);
					} catch (Exception e) {
						isSPLFILE = false;
					}
					if (!isSPLFILE) {
						// The failed readSPL has already consumed part of the stream, so the file
						// is downloaded and opened again before the second read.
						stGetInputStream.close();
						stGetInputStream = storeGetInputStream(storeProvider, config, splFile);
						pcs = CellSetUtil.readPgmCellSet(stGetInputStream);
					}
				}
			}
		} finally {
			if (stGetInputStream != null)
				try {
					stGetInputStream.close();
				} catch (Exception e) {
				}
		}
		// The cell set is named after the last path segment, e.g. "dir/sales.splx" gives
		// "sales.splx".
		pcs.setName(new File(splFile).getName());
		return pcs;
	}
	


	/**
	 * Downloads storePath to a local file whose location ImUtils derives from the store type and
	 * path, then opens that file. Any download failure is logged and rethrown as a
	 * RuntimeException naming the path. The caller must close the returned stream.
	 */
	public static InputStream storeGetInputStream(StoreProvider storeProvider, StoreOption storeOption,
			String storePath) throws Exception {
		Logger.info("get spl :" + storeOption.toString() + "\nfile:" + storePath);

		File fo = new File(ImUtils.getDataOutFullFile(storeOption.getType(), storePath));

		try {
			storeProvider.download(storeOption, storePath, fo, false);
			Logger.info("download splx finished:" + storePath + " len:" + fo.length());
		} catch (Exception e) {
			Logger.info(e);
			throw new RuntimeException("Get spl file failure:" + storePath);
		}
		return new FileInputStream(fo);
	}
	
	
	/**
	 * Splits at the first slash, e.g. "bkt/dir/a.splx" gives ["bkt", "dir/a.splx"]. The input must
	 * contain a slash, otherwise substring(0, -1) throws.
	 */
	public static String[] parseBucket_Object(String file) {
		int firstSlash = file.indexOf('/');
		String bucketName = file.substring(0, firstSlash);
		String objectName = file.substring(firstSlash + 1);
		String[] ss = new String[2];
		ss[0] = bucketName;
		ss[1] = objectName;
		return ss;
	}
	
	/**
	 * Null or empty text, text not starting with "[", and text that does not parse to a Sequence
	 * all give an empty list.
	 */
	public static ArrayList<Object> paramSetJsonToArrayList(String params) {
		if (params == null || params.length() == 0) {
			return new ArrayList<Object>();
		}

		if (!params.startsWith("[")) {
			Logger.info("params " + params + " need to be array");
			return new ArrayList<>();
		}
		ArrayList<Object> al = new ArrayList<>();
		Object parseJSON = JSONUtil.parseJSON(params.toCharArray(), 0, params.length() - 1);
		if (parseJSON instanceof Sequence) {
			Sequence paramsj = (Sequence) parseJSON;
			// Sequence positions start at 1, so the loop runs from 1 to count inclusive.
			for (int i = 1; i <= paramsj.count(); i++) {
				Object param = paramsj.get(i);
				al.add(param);
			}
			return al;
		}

		return al;
	}
	
	/**
	 * 参数转换成序列
	 */
	public static Sequence paramStringToSequence(String params) {

		if (params == null || params.length() == 0) {
			return new Sequence();
		}

		if (!params.startsWith("[")) {
			Logger.info("params " + params + " need to be array");
			return new Sequence();
		}

		Object parseJSON = JSONUtil.parseJSON(params.toCharArray(), 0, params.length() - 1);
		if (parseJSON instanceof Sequence) {
			Sequence paramsj = (Sequence) parseJSON;
			return paramsj;
		} else {
			// Unlike paramSetJsonToArrayList, a parse result that is not a Sequence is an error
			// here instead of an empty result.
			throw new RuntimeException("param parse error");
		}
	}
	
	/**
	 * The substring starts at the last dot, so its length is at least 1; the method is therefore
	 * true only when the name has no dot at all.
	 */
	private static boolean isFileNoExtension(String name) { // 文件名没有扩展名
		if (name.lastIndexOf(".") == -1) {
			return true;
		} else {
			String extension = "";
			extension = name.substring(name.lastIndexOf("."));
			if (extension.length() == 0) {
				return true;
			}
		}
		return false;
	}
	

	/**
	 * Works like toCellSet, but with auto true a name without an extension that the store cannot
	 * supply is retried as splx, dfx and spl. With no config, the local reader is used with auto
	 * true.
	 */
	public static PgmCellSet jdbcToCellSet(StoreProvider storeProvider, StoreOption config, String splFile,
			boolean auto) throws Exception {
		InputStream stGetInputStream = null;
		PgmCellSet pcs = null;
		if (config == null) { // 本地路径引擎没有配置存储，就从本地获取
			Logger.info("no store");
			pcs = toCellSet_local(splFile, true);
		} else {// config != null
			try {
				// Download failures are swallowed here so that a null stream signals "not found"
				// to the branch below.
				stGetInputStream = SPLFileUtil.storeGetInputStream(storeProvider, config, splFile);
			} catch (Exception e) {
			}
			if (stGetInputStream == null) { // 远程存储没有找到文件
				boolean fileNoExtension = isFileNoExtension(splFile);
				// Each recursive call passes auto false, so a missing candidate throws and the
				// next extension is tried. When the name has an extension or auto is false, a
				// missing file throws at once.
				if (auto && fileNoExtension) {// 如果file没有跟扩展名，则会尝试自动加扩展名去读取
					try {
						String temp = splFile + "." + "splx";
						PgmCellSet jdbcToCellSet = jdbcToCellSet(storeProvider, config, temp, false);
						if (jdbcToCellSet != null) {
							return jdbcToCellSet;
						} else {
							Logger.info("auto get file" + temp + "return null");
						}
					} catch (Exception e) {
					}
					try {
						String temp = splFile + "." + "dfx";
						PgmCellSet jdbcToCellSet = jdbcToCellSet(storeProvider, config, temp, false);
						if (jdbcToCellSet != null) {
							return jdbcToCellSet;
						} else {
							Logger.info("auto get file" + temp + "return null");
						}
					} catch (Exception e) {
					}
					try {
						String temp = splFile + "." + "spl";
						PgmCellSet jdbcToCellSet = jdbcToCellSet(storeProvider, config, temp, false);
						if (jdbcToCellSet != null) {
							return jdbcToCellSet;
						} else {
							Logger.info("auto get file" + temp + "return null");
						}
					} catch (Exception e) {
					}
				} else {
					throw new RuntimeException(splFile + " get failed");
				}
			}
			try {
			if (splFile.toLowerCase().endsWith("spl")) {
				pcs = AppUtil.readSPL(stGetInputStream);
			} else if (splFile.toLowerCase().endsWith("splx")
					|| splFile.toLowerCase().endsWith("dfx")) {
				pcs = CellSetUtil.readPgmCellSet(stGetInputStream);
			} else {// 没有后缀，试探读取
				boolean isSPLFILE = true;
				// 尝试先按spl读

				try {
					pcs = AppUtil.readSPL(stGetInputStream);
				} catch (Exception e) {
					isSPLFILE = false;
				}
				if (!isSPLFILE) { // 尝试用splx读
					try {
						if (stGetInputStream != null) {
							stGetInputStream.close();
							// The file is downloaded again because readSPL consumed the first
							// stream; a failure of this second read is only logged, leaving pcs
							// null.
							stGetInputStream = SPLFileUtil.storeGetInputStream(storeProvider, config, splFile);
						}
						pcs = CellSetUtil.readPgmCellSet(stGetInputStream);
					} catch (Exception e) {
						Logger.info(e);
					}

				}
			}
			} finally {
				if (stGetInputStream != null)
					try {
						stGetInputStream.close();
					} catch (Exception e) {
					}
			}
		}
		return pcs;
	}
	

	/**
	 * Default entry point, with the extension retry enabled.
	 */
	public static PgmCellSet jdbcToCellSet(StoreProvider storeProvider, StoreOption storeOption, String splFile) throws Exception {
		return jdbcToCellSet(storeProvider, storeOption, splFile, true);
	}

	


}
