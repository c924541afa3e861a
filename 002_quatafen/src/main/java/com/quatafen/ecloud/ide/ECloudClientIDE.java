/*
 * Drives the IDE's progress dialogs for cloud transfers by wrapping inherited ResumableDownload,
 * directory download and resumable upload calls in DialogDownload subclasses. Each dialog's
 * execute runs the transfer while its getPercent polls shared progress fields, so every method
 * clears those fields before building its dialog. The dialog is attached to the parent as a Dialog
 * when it is one, and as a JFrame otherwise. Errors from a transfer are not thrown; execute
 * records the parent and passes them to showException, which displays them on the Swing event
 * thread.
 */
package com.quatafen.ecloud.ide;

import com.quatafen.common.StringUtils;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.custom.FileInfo;
import com.quatafen.ide.spl.ICloudClientIDE;
import com.quatafen.ide.spl.dialog.DialogDownload;

import java.awt.Component;
import java.awt.Dialog;
import java.io.File;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * ECloudClient在IDE端的实现
 */
public class ECloudClientIDE extends ECloudClient implements ICloudClientIDE {
	/**
	 * Icon passed to GM.showException for error dialogs; null until setImageIcon is called.
	 */
	protected ImageIcon imageIcon;

	public ECloudClientIDE(String name, String url) {
		super(name, url);
	}

	public void setImageIcon(ImageIcon imageIcon) {
		this.imageIcon = imageIcon;
	}

	public Boolean selectVM() {
		return true;
	}

	public void dialogDownloadFile(final Component parent, final String cloudFilePath, final File localFile,
			final byte area) {
		final ResumableDownload down = getResumableDownload();
		// Maps the caller's area code to the one passed to down.down: 1 becomes 2, and any other
		// value, 0 included, becomes 1.
		final byte downArea = area == (byte) 1 ? (byte) 2 : (byte) 1;
		DialogDownload dd;
		if (parent instanceof Dialog) {
			dd = new DialogDownload((Dialog) parent, (byte) 0) {
				private static final long serialVersionUID = 1L;

				public void execute() throws Exception {
					try {
						down.down(cloudFilePath, localFile.getAbsolutePath(), (byte) 1, downArea);
					} catch (Throwable e) {
						parentComponent = parent;
						showException(e);
					}
				}

				public int getPercent() {
					// Progress is looked up by the absolute local path, the same key that execute
					// passed to down.
					return down.getPercent(localFile.getAbsolutePath());
				}
			};
		} else {
			dd = new DialogDownload((JFrame) parent, (byte) 0) {
				private static final long serialVersionUID = 1L;

				public void execute() throws Exception {
					try {
						down.down(cloudFilePath, localFile.getAbsolutePath(), (byte) 1, downArea);
					} catch (Throwable e) {
						parentComponent = parent;
						showException(e);
					}
				}

				public int getPercent() {
					return down.getPercent(localFile.getAbsolutePath());
				}
			};
		}
		dd.setVisible(true);
	}

	public void dialogDownloadDir(final Component parent, final String cloudDirPath, final File localDir,
			final boolean containsSubDir, final int option, final byte area) {
		// These fields are shared with getPercent, so they are zeroed before each run; otherwise a
		// second directory download would start from the previous totals.
		totalDownloadFileLen = 0;
		downloadFileLen = 0;
		currentDownloadFile = null;
		down = null;
		DialogDownload dd;
		if (parent instanceof Dialog) {
			dd = new DialogDownload((Dialog) parent, (byte) 0) {
				private static final long serialVersionUID = 1L;

				public void execute() throws Exception {
					try {
						// The whole tree is sized first so getPercent has a denominator before any
						// bytes arrive, and the dialog itself is handed to resumableDownloadDir.
						getTotalFileLen(cloudDirPath, area);
						resumableDownloadDir(cloudDirPath, localDir, containsSubDir, option, area, this);
					} catch (Throwable e) {
						parentComponent = parent;
						showException(e);
					}
				}

				// Percent is the finished bytes plus the current file's length() scaled by its own
				// percent, all over the total. For total 1000, finished 400 and current 200 at
				// 50%, that is 400 + 100 = 500, giving 50. A zero total returns 0 rather than
				// dividing by zero.
				public int getPercent() {
					if (totalDownloadFileLen == 0)
						return 0;
					long upLen = downloadFileLen;
					if (currentDownloadFile != null && down != null) {
						upLen += (currentDownloadFile.length() * down.getPercent(currentDownloadFile) / 100);
					}
					return (int) (upLen * 100 / totalDownloadFileLen);
				}
			};
		} else {
			dd = new DialogDownload((JFrame) parent, (byte) 0) {
				private static final long serialVersionUID = 1L;

				public void execute() throws Exception {
					try {
						getTotalFileLen(cloudDirPath, area);
						resumableDownloadDir(cloudDirPath, localDir, containsSubDir, option, area, this);
					} catch (Throwable e) {
						parentComponent = parent;
						showException(e);
					}
				}

				// Same formula as the Dialog branch.
				public int getPercent() {
					if (totalDownloadFileLen == 0)
						return 0;
					long upLen = downloadFileLen;
					if (currentDownloadFile != null && down != null) {
						upLen += (currentDownloadFile.length() * down.getPercent(currentDownloadFile) / 100);
					}
					return (int) (upLen * 100 / totalDownloadFileLen);
				}
			};
		}
		dd.setVisible(true);
	}

	/**
	 * Area 0 sizes both areas, 2 then 1, adding into the same total; any other area is sized
	 * alone.
	 */
	protected void getTotalFileLen(String cloudDirPath, byte area) {
		if (area == (byte) 0) {
			getAreaTotalFileLen(cloudDirPath, (byte) 2);
			getAreaTotalFileLen(cloudDirPath, (byte) 1);
		} else {
			getAreaTotalFileLen(cloudDirPath, area);
		}
	}

	/**
	 * Walks the listing recursively, adding file lengths to totalDownloadFileLen and descending
	 * into directories; a null listing adds nothing.
	 */
	protected void getAreaTotalFileLen(String cloudDirPath, byte area) {
		List<FileInfo> files = listFiles(cloudDirPath, null, area);
		if (files == null)
			return;
		for (FileInfo fi : files) {
			if (fi.isFile()) {
				totalDownloadFileLen += fi.getLen();
			} else if (fi.isDirectory()) {
				// Builds the child path: an invalid base becomes the root and a missing trailing
				// slash is added, so base data and name x give data/x.
				String subDir = cloudDirPath;
				if (!StringUtils.isValidString(subDir)) {
					subDir = "/";
				} else {
					if (!subDir.endsWith("/")) {
						subDir += "/";
					}
				}
				subDir += fi.getFilename();
				// The recursion keeps the area it was given, so a subtree is always sized within a
				// single area.
				getTotalFileLen(subDir, area);
			}
		}
	}

	/**
	 * Upload progress state, written by execute and read by getPercent while the dialog is open.
	 */
	private long totalUploadFileLen = 0;
	private long uploadFileLen = 0;
	private int uploadFileCount = 0;
	private File currentUploadLocalFile = null;
	private String currentUploadCloudFile = null;

	public int dialogResumableUpload(final Component parent, final String[] fileNames, final File[] localFiles,
			final boolean isCover, final byte area) {
		totalUploadFileLen = 0;
		uploadFileLen = 0;
		uploadFileCount = 0;
		currentUploadLocalFile = null;
		currentUploadCloudFile = null;
		// Resetting up means getPercent adds no in-progress share until up is set again.
		up = null;
		DialogDownload dd;
		if (parent instanceof Dialog) {
			dd = new DialogDownload((Dialog) parent, (byte) 1) {
				private static final long serialVersionUID = 1L;

				public void execute() throws Exception {
					try {
						// Every local file is totalled before any upload, and then files go one at
						// a time in array order. A file counts as done only after resumableUpload
						// returns, so a failure stops the loop with uploadFileCount at the number
						// finished.
						for (File f : localFiles) {
							totalUploadFileLen += f.length();
						}
						for (int i = 0; i < fileNames.length; i++) {
							currentUploadLocalFile = localFiles[i];
							currentUploadCloudFile = fileNames[i];
							resumableUpload(currentUploadCloudFile, currentUploadLocalFile, isCover, area);
							uploadFileLen += localFiles[i].length();
							uploadFileCount++;
						}
					} catch (Throwable e) {
						parentComponent = parent;
						showException(e);
					}
				}

				public int getPercent() {
					if (totalUploadFileLen == 0)
						return 0;
					long upLen = uploadFileLen;
					// The in-progress share asks up for the cloud name's percent under the user
					// id, with the area mapped as in dialogDownloadFile: 1 to 2, anything else to
					// 1.
					if (currentUploadLocalFile != null && up != null) {
						upLen += (currentUploadLocalFile.length()
								* up.getPercent(currentUploadCloudFile, ask.getUserId(), area == 1 ? (byte) 2 : (byte) 1) / 100);
					}
					return (int) (upLen * 100 / totalUploadFileLen);
				}
			};
		} else {
			dd = new DialogDownload((JFrame) parent, (byte) 1) {
				private static final long serialVersionUID = 1L;

				public void execute() throws Exception {
					try {
						for (File f : localFiles) {
							totalUploadFileLen += f.length();
						}
						for (int i = 0; i < fileNames.length; i++) {
							currentUploadLocalFile = localFiles[i];
							currentUploadCloudFile = fileNames[i];
							resumableUpload(currentUploadCloudFile, currentUploadLocalFile, isCover, area);
							uploadFileLen += localFiles[i].length();
							uploadFileCount++;
						}
					} catch (Throwable e) {
						parentComponent = parent;
						showException(e);
					}
				}

				public int getPercent() {
					if (totalUploadFileLen == 0)
						return 0;
					long upLen = uploadFileLen;
					if (currentUploadLocalFile != null && up != null) {
						upLen += (currentUploadLocalFile.length()
								* up.getPercent(currentUploadCloudFile, ask.getUserId(), area == 1 ? (byte) 2 : (byte) 1) / 100);
					}
					return (int) (upLen * 100 / totalUploadFileLen);
				}
			};
		}
		dd.setVisible(true);
		// Returns how many files had finished by the time setVisible returned.
		return uploadFileCount;
	}

	@Override
	public void dialogUploadExtLibs(final Component parent, String extLibsPath, List<String> extLibs, File tmpDir)
			throws Exception {
	}

	public void dialogUpgradeSystem(final Component parent, File[] libs, File tmpDir) throws Exception {
	}

	public void dialogUploadDriver(final Component parent, File[] libs, File tmpDir) throws Exception {
	}

	/**
	 * Set by a failing execute just before showException, so the error appears over that dialog's
	 * parent.
	 */
	protected Component parentComponent = null;

	/**
	 * Defers to the Swing event thread, and parentComponent is read when the task runs, not when
	 * it is posted.
	 */
	protected void showException(Object message) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				GM.showException(parentComponent, message, true, imageIcon, null);
			}
		});
	}
}
