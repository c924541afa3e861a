/*
 * Waits in its own thread until every expected part of one target path has arrived, then joins the
 * part files in part-number order into absFilePath. When needUnzip is set, it instead extracts the
 * joined zip beside that path, and it passes each resulting file to the configured store provider.
 * The parts map is the same object MultiPartUploadMonitor fills as uploads arrive, assigned
 * through startTask, so setParts must happen before run. run polls the monitor's error map every
 * 10 seconds. step carries a progress message for askAll, while error and fin record the outcome.
 */
package com.quatafen.ecloud.server.debug.file.multipart;

import com.quatafen.common.Logger;
import com.quatafen.ecloud.env.ComputeEnv;
import com.quatafen.ecloud.env.StoreOption;
import com.quatafen.ecloud.env.StoreProvider;
import com.quatafen.ecloud.vm.util.ServerMessageUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.Enumeration;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;

public class MultiPartMergeTask implements Runnable {
	public String hash;
	public String path_file;
	/**
	 * Number of parts expected; merge reads part numbers 0 to count-1.
	 */
	public int count;
	private Map<Integer, Part> parts; //分块序号到分块
	public boolean interrupted;
	public String absFilePath;
	protected Throwable error;
	protected boolean fin;
	protected boolean needUnzip = false;
	protected boolean continue_task = false;
	private boolean needMerge = true;
	/**
	 * Progress text shown by askAll; it is replaced while waiting, merging and on finish.
	 */
	public String step = ServerMessageUtil.get().getMessage("server.multipart.wait");
	protected boolean needUploadStore = true;

	public MultiPartMergeTask(String hash, String path_file, Integer count) {
		super();
		this.hash = hash;
		this.path_file = path_file;
		this.count = count;
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public String getPath_file() {
		return path_file;
	}

	public void setPath_file(String path_file) {
		this.path_file = path_file;
	}

	public void setParts(Map<Integer, Part> parts) {
		this.parts = parts;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public boolean isInterrupted() {
		return interrupted;
	}

	public void setInterrupted(boolean interrupted) {
		this.interrupted = interrupted;
	}

	public String getAbsFilePath() {
		return absFilePath;
	}

	public void setAbsFilePath(String absFilePath) {
		Logger.info("task absFilePath " + absFilePath);
		this.absFilePath = absFilePath;
	}

	public String getStep() {
		return step;
	}

	public void run() {
		// Leaves the loop on an error (its own or one polled from the monitor), on interruption,
		// or once the table holds count entries. With 5 of 8 parts, the step message is built from
		// 5 and 8.
		while (error == null && !interrupted && parts.size() != count) {
			try {
				Thread.sleep(10000);
				step = ServerMessageUtil.get().getMessage("server.multipart.process", parts.size(), count);
				error = MultiPartUploadMonitor.getError(path_file);
				Logger.info("running task " + path_file + " " + absFilePath + " " + parts.size() + "/" + count);
			} catch (InterruptedException e) {
				e.printStackTrace();
				error = e;
				break;
			}
		}
		if (error != null) {
			return;
		}
		if (interrupted) {
			Logger.info("file upload interrupted");
			// A new task for the same file may stand in this one's place by now; only this task is removed.
			if (MultiPartUploadMonitor.getTask(path_file) == this) {
				MultiPartUploadMonitor.remove(path_file);
			}
			return;
		}
		Logger.info("file upload finish :" + path_file);
		Logger.info("wait merge to :" + absFilePath);
		if(!needMerge) {
			return;
		}
		merge();
	}

	public void merge() {
		// Only the number of entries is checked. If the part numbers do not run from 0, parts.get
		// returns null, and the Throwable handler records the failure as error.
		if (parts.size() != count) {
			throw new RuntimeException("Missing parts.");
		}
		FileOutputStream fos = null;
		FileInputStream fis = null;
		File file = new File(absFilePath);
		if (!file.getParentFile().exists()) {
			boolean mkdirs = file.getParentFile().mkdirs();//创建目录
			Logger.info("mkdirs " + mkdirs);
		}
		try {
			if (needUnzip) {
				// When unzipping, the joined bytes go to a ".zip" file unless absFilePath already
				// ends in ".zip" and is not a directory; for example "/data/x" becomes
				// "/data/x.zip".
				if (!absFilePath.endsWith(".zip") || file.isDirectory()) {
					file = new File(absFilePath + ".zip");
				}
			}
			fos = new FileOutputStream(file);
			for (int i = 0; i < count; i++) {
				// Parts are copied in order through a 1 MB buffer, and step shows progress such as
				// "3/8".
				step = ServerMessageUtil.get().getMessage("server.multipart.merge") + (i + 1) + "/" + count;
				Part part = parts.get(i);
				String partFilePath = part.getPartFilePath();
				fis = new FileInputStream(partFilePath);
				int read = 0;
				byte[] byteArray = new byte[1024 * 1024];//1m
				while ((read = (fis).read(byteArray)) != -1) {
					fos.write(byteArray, 0, read);
				}
				fos.flush();
				fis.close();
			}
			Logger.info("merged file " + path_file);
			Logger.info("part is writen, delete---" + path_file);
			// Part files are deleted only after all of them have been copied; a failed delete is
			// printed and the merge goes on.
			for (int i = 0; i < count; i++) {
				Part part = parts.get(i);
				String partFilePath = part.getPartFilePath();
				if (new File(partFilePath).exists()) {
					try {
						Files.delete(new File(partFilePath).toPath());
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			// The output is closed before ZipFile opens the same file, so every written byte is on
			// disk.
			if (fos != null) {
				fos.close();
			}
			if (needUnzip) {
				ZipFile zf;
				zf = new ZipFile(file);
				InputStream in = null;
				FileOutputStream out = null;
				Enumeration<? extends ZipEntry> entries = zf.entries();
				while (entries.hasMoreElements()) {
					ZipEntry entry = entries.nextElement();
					// Backslash separators are turned into "/" so those entries land in
					// subdirectories.
					String entryName = entry.getName().replaceAll("\\\\", "/");
					File newFile = new File(file.getParentFile(), entryName);
					//跳过会解压到目标目录之外的条目
					if (!newFile.getCanonicalPath().startsWith(file.getParentFile().getCanonicalPath() + File.separator)) {
						Logger.info("skip zip entry :" + entryName);
						continue;
					}
					if (entry.isDirectory()) {
						newFile.mkdirs();
					} else {
						File parentFile = newFile.getParentFile();
						if (!parentFile.exists()) {
							parentFile.mkdirs();
						}
						try {
							out = new FileOutputStream(newFile);
							in = zf.getInputStream(entry);
							IOUtils.copy(in, out);
						} finally {
							IOUtils.closeQuietly(in);
							IOUtils.closeQuietly(out);
						}
						// Each extracted file is uploaded under its own entry name rather than
						// path_file.
						if (needUploadStore) {
							uploadStore(newFile, entryName);
						}
					}
				}
				IOUtils.closeQuietly(zf);
			} else {
				if (needUploadStore) {
					uploadStore(file, null);
				}
			}
			// Drops the stored part record for this path; a record that is already gone is
			// ignored.
			PartRecordManager prm = new PartRecordManager();
			try {
				prm.removeRecord(path_file);
			} catch (NoSuchFileException e1) {
				//记录不存在时忽略
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			// fin is set only after the files are written, uploaded and the record removed; any
			// exception above leaves it false and sets error instead.
			fin = true;
			step = ServerMessageUtil.get().getMessage("server.multipart.fin");
		} catch (FileNotFoundException e) {
			Logger.info(e);
			error = e;
		} catch (Throwable e) {
			Logger.info(e);
			error = e;
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
				// The temporary zip is deleted on success and on failure alike; a non-zip result
				// stays unless uploadStore removed it.
				if (needUnzip) {
					file.delete();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * A null storePath falls back to path_file. Without a provider or option, the local file is
	 * kept and nothing is uploaded. A failed upload is rethrown as a RuntimeException, which merge
	 * records as error, and the local file is deleted only after a successful upload.
	 */
	private void uploadStore(File file, String storePath) {
		Logger.info("before upload : file :" + file.getAbsolutePath());
		if (storePath == null) {
			storePath = path_file;
		}
		StoreOption storeOption = null;
		StoreProvider storeProvider = null;
		try {
			storeOption = ComputeEnv.instance().getStoreOption();
			storeProvider = ComputeEnv.instance().getStoreProvider();
		} catch (Exception e) {
			//取不到时按未配置处理
		}
		try {
			if (storeProvider == null || storeOption == null) {
				Logger.info("未配置云存储");
				return;
			}
			storeProvider.upload(storeOption, file, storePath);
			file.delete();
		} catch (Exception e) {
			Logger.info(e);
			throw new RuntimeException(e);
		}
	}

	public Throwable getError() {
		return error;
	}

	public void setError(Throwable error) {
		this.error = error;
	}

	public boolean isFin() {
		return fin;
	}

	public boolean isNeedUnzip() {
		return needUnzip;
	}

	public void setNeedUnzip(boolean needUnzip) {
		this.needUnzip = needUnzip;
	}

	public boolean isContinue() {
		return continue_task;
	}

	public void setIsContinue(boolean t) {
		continue_task = t;
	}

	public void setNeedUploadStore(boolean needUploadStore) {
		this.needUploadStore = needUploadStore;
	}

}
