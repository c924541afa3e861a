/*
 * Implements the IDE's cloud client over HTTP. It covers file management on the server's file/ide
 * endpoint, step-by-step debugging of cell scripts on spl/debug, and chunked transfers through
 * file/resumable. login must succeed first, because it builds the shared ServerAsk that holds the
 * token and the encrypted verify string; the file and debugger requests all serialize that one
 * object as their POST body. Those requests go through getReply, which opens a connection with
 * getConnection and reads back one serialized ServerReply. On a non-200 status getReply returns
 * null, and the caller adds its own failure text to the shared message buffer and throws. Zipped
 * downloads are saved by stream2File into a temporary zip, then unpacked by unzip into the target.
 */
package com.quatafen.ecloud.ide;

import com.quatafen.common.Area;
import com.quatafen.common.CellLocation;
import com.quatafen.common.Logger;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.Param;
import com.quatafen.dm.ParamList;
import com.quatafen.dm.Sequence;
import com.quatafen.ecloud.env.ComputeEnv;
import com.quatafen.ecloud.resources.IdeCloudMessage;
import com.quatafen.ecloud.util.ImUtils;
import com.quatafen.ecloud.util.URLUtils;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.ServiceUtil;
import com.quatafen.ide.common.resources.IdeCommonMessage;
import com.quatafen.ide.custom.FileInfo;
import com.quatafen.ide.custom.server.ServerAsk;
import com.quatafen.ide.custom.server.ServerReply;
import com.quatafen.ide.spl.CloudValue;
import com.quatafen.ide.spl.ICloudClient;
import com.quatafen.ide.spl.IMessageHandler;
import com.quatafen.ide.spl.StepInfo;
import com.quatafen.ide.spl.base.FileTreeEE;
import com.quatafen.ide.spl.resources.IdeSplMessage;
import com.quatafen.util.Variant;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;

/**
 * Original ide function forms, such as save, fetch, open, execute, 
 * in connection with the structure in the application server using http protocol.
 *
 */
public class ECloudClient implements ICloudClient {
	// designer config name
	protected String name;
	// designer config url
	protected String url;
	// message
	protected StringBuffer message = new StringBuffer();
	// http message
	protected ServerAsk ask;

	/**
	 * Login state: login sets LOGIN once it has a token, and logout sets LOGOUT again only when
	 * the server reports no error.
	 */
	public static final byte LOGOUT = 0;
	public static final byte LOGIN = 1;
	protected byte loginState = LOGOUT;

	/**
	 * The three endpoint bases, built once by initUrl in the constructor; each request appends
	 * ?action=... and its parameters to one of them.
	 */
	protected String debugUrl = null;
	protected String manageUrl = null;
	protected String resumableUrl = null;

	/**
	 * Trims the base url before initUrl builds the endpoint bases from it, so the built urls carry
	 * no stray spaces.
	 */
	public ECloudClient(String name, String url) {
		this.name = name;
		this.url = url;
		if (url != null)
			this.url = url.trim();
		initUrl();
	}

	public byte getType() {
		return 2;
	}

	/**
	 * Appends a fixed sub-path to the base url, adding a slash only when one is missing: a base of
	 * x or x/ both give x/file/ide, x/spl/debug and x/file/resumable.
	 */
	private void initUrl() {
		manageUrl = url;
		if (!manageUrl.endsWith("/"))
			manageUrl += "/";
		manageUrl += "file/ide";

		debugUrl = url;
		if (!debugUrl.endsWith("/"))
			debugUrl += "/";
		debugUrl += "spl/debug";
		
		resumableUrl = url;
		if (!resumableUrl.endsWith("/"))
			resumableUrl += "/";
		resumableUrl += "file/resumable";
	}

	/**
	 * Server public key, kept across logins; it is fetched only while null and is replaced when a
	 * login reply carries a new one.
	 */
	private String pubkey = null;
	/**
	 * Connect timeout handed to the runMode query at the start of login; it stays null until
	 * setConnectTimeout is called.
	 */
	private Integer timeout = null;

	public void setConnectTimeout(Integer timeout){
		this.timeout = timeout;
	}
	/**
	 * Logs in with a verify string in four steps: it checks that the server runs in mode 1, gets
	 * and caches the public key, posts the verify string encrypted with that key, and stores the
	 * returned token. It returns false on a blank url or verify, an empty reply or a wrong mode,
	 * and throws a RuntimeException carrying any error text the server sends. On success a fresh
	 * ServerAsk replaces any earlier one.
	 */
	public boolean login(String verify) throws Exception {
		if (!StringUtils.isValidString(url) || !StringUtils.isValidString(verify)) {
			return false;
		}

		String modeUrl = url;
		if (!modeUrl.endsWith("/")) {
			modeUrl += "/";
		}

		// The runMode query is a plain GET, sent before any ServerAsk exists, so it needs no
		// token.
		modeUrl += "qvs?action=runMode";
		String result = ServiceUtil.getURLContent(modeUrl, timeout);
		if (!StringUtils.isValidString(result))
			return false;
		JSONObject jo = new JSONObject(result);
		String error = null;
		// getString throws when the error key is missing; that is caught, so only a present,
		// non-blank error stops the login.
		try {
			error = jo.getString("error");
		} catch (Exception x) {
		}
		if (StringUtils.isValidString(error)) {
			throw new RuntimeException(error);
		}
		int mode = -1;
		try {
			mode = jo.getInt("mode");
		} catch (Exception x) {
		}
		// Any mode other than 1 refuses the login, with a message naming this config; a missing
		// mode key counts as -1.
		if (mode != 1) {
			message.append(IdeCloudMessage.get().getMessage("ecloudclient.needdebugmode", name));
			showMessage();
			return false;
		}

		// ComputeEnv performs the encryption, so the key is registered with it whenever the cached
		// key changes.
		ComputeEnv env = ComputeEnv.instance();
		if (pubkey == null) {
			String qvsUrl = url;
			if (!qvsUrl.endsWith("/"))
				qvsUrl += "/";
			pubkey = getPublicKey(qvsUrl);
			env.setQvsPublicKey(pubkey);
		}
		String encryptVerify = env.encryptWithPublicKey(verify);

		String loginUrl = url;
		if (!loginUrl.endsWith("/"))
			loginUrl += "/";
		loginUrl += "qvs";

		// The verify string goes in the form body in its encrypted form.
		result = URLUtils.postUrl(loginUrl,
				"action=xpwdLogin&verify=" + encryptVerify,
				"UTF-8", GCCloud.DEFAULT_CONNECT_TIMEOUT * 1000);
		if (!StringUtils.isValidString(result))
			return false;

		jo = new JSONObject(result);

		try{// 如果公钥错了再来试一次
			// A newkey field in the reply replaces the cached key, re-encrypts the verify string
			// and posts once more. Failures inside this block are only logged, and the code
			// carries on with the last reply it parsed.
			if(jo.has("newkey")){
				String newkey = jo.getString("newkey");
				if(StringUtils.isValidString(newkey)){
					pubkey = newkey;
					env.setQvsPublicKey(pubkey);
					encryptVerify = env.encryptWithPublicKey(verify);
					result = URLUtils.postUrl(loginUrl,
							"action=xpwdLogin&verify=" + encryptVerify,
							"UTF-8", 5000);
					if (!StringUtils.isValidString(result))
						return false;
					jo = new JSONObject(result);
				}
			}
		}catch(Exception x){
			Logger.error(x);
		}

		// The error check runs on the final reply, which is the retried one when a new key was
		// used.
		error = null;
		try {
			error = jo.getString("error");
		} catch (Exception x) {
		}
		if (StringUtils.isValidString(error)) {
			throw new RuntimeException(error);
		}
		// getString throws when token is missing, so a reply with neither an error nor a token
		// ends the login with an exception.
		String token = jo.getString("token");
		
		// Tells ComputeEnv which server is logged in; logout later calls clean on it.
		env.setQvs(url);
		// The encrypted verify string serves as both user and user id; later requests send it as
		// userId, as in createDebugger and resumableUpload.
		ask = new ServerAsk();
		ask.setUser(encryptVerify);
		ask.setUserId(encryptVerify);
		ask.setToken(token);
		loginState = LOGIN;
		return true;
	}

	/**
	 * Fetches the server's public key with a GET to qvs?action=pubkey, so qvsUrl must already end
	 * in a slash. An empty reply gives null, and an error field throws.
	 */
	private String getPublicKey(String qvsUrl) throws Exception {
		String getPKUrl = qvsUrl + "qvs?action=pubkey";
		String result = ServiceUtil.getURLContent(getPKUrl);
		if (!StringUtils.isValidString(result))
			return null;
		JSONObject jo = new JSONObject(result);
		String error = null;
		try {
			error = jo.getString("error");
		} catch (Exception x) {
		}
		if (StringUtils.isValidString(error)) {
			throw new RuntimeException(error);
		}
		String pubkey = jo.getString("pubkey");
		return pubkey;
	}
	
	/**
	 * Closes the server debug session, then calls xlogout with the token. A closeDebugger failure
	 * is only logged, so the logout still goes ahead; a network failure on xlogout is logged and
	 * leaves the client logged in.
	 */
	public void logout() {
		try {
			closeDebugger();
		} catch (Exception x) {
			showException(x);
		}
		
		String logoutUrl = url;
		if (!logoutUrl.endsWith("/"))
			logoutUrl += "/";
		// The token goes into the url as it is; ask exists only after a successful login, so
		// logout needs one first.
		logoutUrl += "qvs?action=xlogout&token=" + ask.getToken();
		String error = null;
		try {
			String result = ServiceUtil.getURLContent(logoutUrl);
			if (StringUtils.isValidString(result)) {
				JSONObject jo = new JSONObject(result);
				try {
					error = jo.getString("error");
				} catch (Exception x) {
				}
			}
		} catch (Exception x) {
			showException(x);
			return;
		}
		// Only an error-free reply cleans the compute environment and resets the state; the
		// success text is passed to showException, which logs it.
		if (StringUtils.isValidString(error)) {
			showException(error);
		} else {
			ComputeEnv.instance().clean();
			loginState = LOGOUT;
			showException(IdeCommonMessage.get().getMessage("reportcenterserver.logoutsuccessfully"));
		}
	}

	/**
	 * Exiting a debugging session on the server does not clean the local context
	 */
	public void closeDebugger() {
		// Action 31 sends no debugger id, only the shared ask. A null reply, which follows a
		// non-200 status, is ignored here rather than thrown.
		ask.setAttrMap(null);
		String closeDebuggerUrl = debugUrl + "?action=31";
		ServerReply reply = getReply(closeDebuggerUrl, ask);
		if (reply != null) {
			String error = reply.getError();
			Throwable th = reply.getThrowable();
			if (StringUtils.isValidString(error) || th != null) {
				throw new RuntimeException(error, th);
			}
		}
	}

	/**
	 * Fetches one file whole. Area 1 uses action 13 and any other area action 3, the same +10
	 * pattern that the other file actions follow. The bytes come in the reply attribute file and
	 * are wrapped in a ByteArrayInputStream, so no connection stays open for the caller. A null
	 * reply or missing bytes throws a not-found error; after a null reply the text also holds the
	 * HTTP failure from getConnection.
	 */
	public InputStream open(String fileName, byte area) {
		ask.setAttrMap(null);
		int action;
		if (area == 1) {
			action = 13;
		} else {
			action = 3;
		}
		String openUrl = manageUrl + "?action=" + action + "&fileName="
				+ encodeParam(fileName);
		ServerReply reply = getReply(openUrl, ask);
		if (reply != null) {
			String error = reply.getError();
			Throwable th = reply.getThrowable();
			if (StringUtils.isValidString(error) || th != null) {
				throw new RuntimeException(error,th);
			} else {
				byte[] bytes = (byte[]) reply.getAttr("file");
				if (bytes == null) {
					throw new RuntimeException(IdeSplMessage.get().getMessage(
							"filetree.isnotfound", fileName));
				} else {
					InputStream fis = null;
					try {
						fis = new ByteArrayInputStream(bytes);
					} catch (Exception x) {
						throw new RuntimeException(x);
					}
					return fis;
				}
			}
		} else {
			message.append(IdeSplMessage.get().getMessage(
					"filetree.isnotfound", fileName));

			throw new RuntimeException(message.toString());
		}
	}
	
	/**
	 * Sets the static endpoint of ResumableDownload before creating an instance, so the instance
	 * made here targets this client's resumable url.
	 */
	protected ResumableDownload getResumableDownload(){
		ResumableDownload.setUrl(resumableUrl);
		ResumableDownload down = new ResumableDownload();
		return down;
	}

	/**
	 * Downloads one file as a zip. The response body is saved to a temporary zip beside localFile
	 * and unzipped onto localFile, and the temporary zip is then deleted. Area 1 selects action
	 * 14, any other area 4. A non-200 status logs the message and returns with no file written;
	 * other failures are wrapped in a RuntimeException.
	 */
	public void downloadFile(String fileName, File localFile, byte area) {
		ask.setAttrMap(null);
		int action;
		if (area == 1) {
			action = 14;
		} else {
			action = 4;
		}
		String url = manageUrl + "?action=" + action + "&fileName="
				+ encodeParam(fileName);
		HttpURLConnection uc = null;
		try {
			uc = getConnection(url, ask);
			if (uc == null) {
				showMessage();
				return;
			}
			InputStream in = uc.getInputStream();
			if (in == null) {
				throw new RuntimeException(
						IdeCommonMessage.get().getMessage("reportcenterserver.notgetfile"));
			} else {
				File tmpFile = null;
				try{
					IMessageHandler mh = new IMessageHandler() {
						public void output(String message) {
							Logger.info(message);
						}
					};
					// Creates the parent directory when it is missing; the notice is only output
					// when mkdirs reports that it created the directory.
					File tmpDir = localFile.getParentFile();
					if (!tmpDir.exists()) {
						if (tmpDir.mkdirs() && mh != null) {
							mh.output(IdeSplMessage.get().getMessage("cloudclient.createlocaldir",
									tmpDir.getAbsolutePath()));
						}
					}
					tmpFile = new File(tmpDir, getTmpDownloadFileName());
					stream2File(in, tmpFile);
					// localFile is normally not a directory, so unzip writes each file entry into
					// localFile itself; skipDupName only matters if localFile is an existing
					// directory.
					unzip(tmpFile.getAbsolutePath(), localFile, mh, true);
				}finally{
					// Runs after failures as well as success, so the temporary zip is handed to
					// GM.deleteFile either way.
					GM.deleteFile(tmpFile);
				}
			}
		} catch (Exception x) {
			throw new RuntimeException(x);

		} finally {
			if (uc != null)
				try {
					uc.disconnect();
				} catch (Exception x) {
				}
		}
	}

	/**
	 * Progress state for resumable downloads: downloadFileLen grows by each file's listed length
	 * once the file is done, and currentDownloadFile and down point at the file and the downloader
	 * in use.
	 */
	protected long totalDownloadFileLen = 0;
	protected long downloadFileLen = 0;
	protected File currentDownloadFile = null;
	protected ResumableDownload down = null;

	/**
	 * Downloads a cloud directory as one zip and unpacks it into localDir. It uses action 5 for
	 * the top level only and 6 with subdirectories, each plus 10 for area 1, and a root path sends
	 * an empty relativePath. The temporary zip is written inside localDir, so localDir must exist,
	 * and it is removed afterwards. Existing local files are kept when skipDupName is true.
	 */
	public void downloadDir(String cloudDirPath, File localDir,
			boolean containsSubDir, boolean skipDupName, byte area) {
		ask.setAttrMap(null);
		String fileExts = null;
		String url = manageUrl + "?action=";
		int action;
		if (containsSubDir) {
			if (area == 1) {
				action = 16;
			} else {
				action = 6;
			}
		} else {
			if (area == 1) {
				action = 15;
			} else {
				action = 5;
			}
		}
		url += action;
		url += "&relativePath=";
		if (!isRootPath(cloudDirPath)) {
			url += encodeParam(cloudDirPath);
		}

		if (StringUtils.isValidString(fileExts)) {
			url += "&types=" + fileExts;
		}

		HttpURLConnection uc = null;
		try {
			uc = getConnection(url, ask);
			if (uc == null) {
				showMessage();
				return;
			}
			InputStream in = uc.getInputStream();
			if (in == null) {
				throw new RuntimeException(
						IdeCommonMessage.get().getMessage("reportcenterserver.notgetfile"));

			} else {
				File tmpFile = null;
				try{
					tmpFile = new File(localDir, getTmpDownloadFileName());
					stream2File(in, tmpFile);
					IMessageHandler mh = new IMessageHandler() {
						public void output(String message) {
							Logger.info(message);
						}
					};
					unzip(tmpFile.getAbsolutePath(), localDir, mh, skipDupName);
				}finally{
					GM.deleteFile(tmpFile);
				}
			}
		} catch (Exception x) {
			throw new RuntimeException(x);

		} finally {
			if (uc != null)
				try {
					uc.disconnect();
				} catch (Exception x) {
				}
		}
	}

	/**
	 * Treats null, empty and / all as the root; for the root the request sends relativePath with
	 * no value.
	 */
	private static boolean isRootPath(String cloudDirPath) {
		if (!StringUtils.isValidString(cloudDirPath) || "/".equals(cloudDirPath)) {
			return true;
		}
		return false;
	}

	/**
	 * Names the temporary zip after the current time, formatted to the second with the pattern
	 * yyyyMMdd HHmmss, so the name contains a space.
	 */
	private String getTmpDownloadFileName() {
		String fileName = "download" + Variant.format(new Timestamp(System.currentTimeMillis()), "yyyyMMdd HHmmss") + ".zip";
		return fileName;
	}
	
	/**
	 * Maps area 1 to download area 2 and any other area to 1, then lets ResumableDownload fetch
	 * the file into localFile's absolute path.
	 */
	public void resumableDownloadFile(String cloudFilePath, File localFile, byte area) throws Exception {
		byte downArea = area == 1 ? (byte) 2 : (byte) 1;
		ResumableDownload down = getResumableDownload();
		down.down(cloudFilePath, localFile.getAbsolutePath(), (byte) 1, downArea);
	}

	/**
	 * Same as the six-argument form, with no message handler.
	 */
	public void resumableDownloadDir(String cloudDirPath, File localDir, boolean containsSubDir, int option, byte area) throws Exception {
		resumableDownloadDir(cloudDirPath, localDir, containsSubDir, option, area, null);
	}
	
	/**
	 * Creates localDir when it is missing, then downloads. Area 0 means both areas: the cloud
	 * directory is fetched with area 2 into the STORE_DIR subfolder and with area 1 into the
	 * MAIN_DIR subfolder. Any other area goes straight to resumableDownloadAreaDir.
	 */
	public void resumableDownloadDir(String cloudDirPath, File localDir, boolean containsSubDir, int option, byte area, IMessageHandler mh) throws Exception {
		if (!localDir.exists()) {
			if (localDir.mkdirs() && mh != null) {
				mh.output(IdeSplMessage.get().getMessage("cloudclient.createlocaldir",
						localDir.getAbsolutePath()));
			}
		}
		if (area == 0) {
			File storeDir = new File(localDir, FileTreeEE.STORE_DIR);
			resumableDownloadAreaDir(cloudDirPath, storeDir, containsSubDir, option, (byte) 2, mh);
			
			File mainDir = new File(localDir, FileTreeEE.MAIN_DIR);
			resumableDownloadAreaDir(cloudDirPath, mainDir, containsSubDir, option, (byte) 1, mh);
			
		} else {
			resumableDownloadAreaDir(cloudDirPath, localDir, containsSubDir, option, area, mh);
		}
	}
	
	/**
	 * Lists cloudDirPath with listFiles and downloads each file separately through
	 * ResumableDownload. Directories recurse through resumableDownloadDir only when containsSubDir
	 * is true. When this method is reached from resumableDownloadDir with area 0, the area here is
	 * already 1 or 2, so the recursion stays in one area. A null listing, which listFiles returns
	 * after a non-200 status, ends the method before localDir is created.
	 */
	public void resumableDownloadAreaDir(String cloudDirPath, File localDir, boolean containsSubDir, int option, byte area, IMessageHandler mh) throws Exception {
		List<FileInfo> files = listFiles(cloudDirPath, area);
		if (files == null) {
			return;
		}
		if (!localDir.exists()) {
			if (localDir.mkdirs() && mh != null) {
				mh.output(IdeSplMessage.get().getMessage("cloudclient.createlocaldir",
						localDir.getAbsolutePath()));
			}
		}

		for (FileInfo fi : files) {
			if (fi.isDirectory()) {
				if (containsSubDir) {
					// Builds the cloud sub path: a blank parent gives just the child name, and
					// otherwise a slash is added when missing, so parent a or a/ with child b both
					// give a/b.
					String subDir = cloudDirPath;
					if (!StringUtils.isValidString(subDir)) {
						subDir = "";
					} else if (!subDir.endsWith("/")) {
						subDir = subDir + "/";
					}
					subDir += fi.getFilename();
					resumableDownloadDir(subDir, new File(localDir, fi.getFilename()), containsSubDir, option, area, mh);
				}
			} else {
				File localFile = new File(localDir, fi.getFilename());
				// option 1 skips files that already exist locally
				if (option == 1) {
					if (localFile.exists() && localFile.isFile()) {
						continue;
					}
				}
				// Set before the transfer starts; once the loop ends it still points at the last
				// file downloaded.
				currentDownloadFile = localFile;
				String fileName = cloudDirPath;
				if (!StringUtils.isValidString(fileName)) {
					fileName = "";
				} else if (!fileName.endsWith("/")) {
					fileName = fileName + "/";
				}
				fileName += fi.getFilename();
				down = getResumableDownload();
				// Same area mapping as resumableDownloadFile: listing area 1 becomes download area
				// 2, and any other area becomes 1.
				byte downArea = area == 1 ? (byte) 2 : (byte) 1;
				down.down(fileName, currentDownloadFile.getAbsolutePath(), (byte) 1, downArea);
				// Adds the length from the listing, not a count of bytes received; downloadFileLen
				// starts at 0 and is only ever added to in this class.
				downloadFileLen += fi.getLen();
				if (mh != null) {
					mh.output(IdeSplMessage.get().getMessage(
							"cloudclient.filedownfinish",
							localFile.getAbsolutePath()));
				}
			}
		}
	}

	/**
	 * Uploader made by the latest resumableUpload call, kept in a field like down.
	 */
	protected ResumableUpload up = null;
	private static final String CHARSET = "UTF-8";

	/**
	 * Asks, via isContinueUpload with the local file's current length, whether a partial upload of
	 * this name and user can resume. If it can, continueUpload sends the rest; otherwise upload
	 * sends the whole file. Area 1 becomes 2 and any other area 1. A prior login is needed, since
	 * the user id comes from ask.
	 */
	public void resumableUpload(String fileName, File localFile, boolean isCover, byte area) throws Exception {
		up = getResumableUpload();
		byte upArea = area == 1 ? (byte) 2 : (byte) 1;
		if (up.isContinueUpload(fileName, ask.getUserId(), localFile.length(), upArea)) {
			up.continueUpload(localFile.getAbsolutePath(), fileName, ask.getUserId(), upArea);
		} else {
			up.upload(localFile.getAbsolutePath(), fileName, ask.getUserId(), upArea);
		}
	}
	
	/**
	 * Points the static info url of ResumableUpload at this client's resumable endpoint before
	 * creating the uploader.
	 */
	protected ResumableUpload getResumableUpload(){
		ResumableUpload.setInfoUrl(resumableUrl);
		ResumableUpload up = new ResumableUpload();
		return up;
	}

	/**
	 * Saves bytes as a cloud file in one request. The name gets forward slashes and loses a
	 * leading slash, so \dir\a becomes dir/a, and the bytes travel in the ask attribute data. Area
	 * 1 uses action 11, any other area 1. On success any pending message is logged; after a null
	 * reply a save-failed text is added and thrown.
	 */
	public void save(String fileName, byte[] fileBytes, byte area) {
		// The regex matches a single backslash, so each backslash in the name becomes a slash.
		fileName = fileName.replaceAll("\\\\", "/");
		if (fileName.startsWith("/")) {
			fileName = fileName.substring(1);
		}
		int action;
		if (area == 1) {
			action = 11;
		} else {
			action = 1;
		}
		String saveUrl = manageUrl + "?action=" + action + "&fileName="
				+ encodeParam(fileName);
		ask.setAttr("data", fileBytes);
		ServerReply reply = getReply(saveUrl, ask);
		if (reply != null) {
			String error = reply.getError();
			Throwable th = reply.getThrowable();
			if (StringUtils.isValidString(error) || th != null) {
				throw new RuntimeException(error,th);
			} else {
				showMessage();
				return;
			}
		}

		message.append(IdeCommonMessage.get()
				.getMessage("reportcenterserver.savefailed"));
		throw new RuntimeException(message.toString());
	}

	/**
	 * Reads the whole local file into memory, then sends it the way save does, but with action 10
	 * or 0 and an isCover flag in the url. A missing local file throws before any request is made,
	 * and the input stream is closed in the finally either way.
	 */
	public void upload(String fileName, File localFile, boolean isCover, byte area) {
		ask.setAttrMap(null);
		fileName = fileName.replaceAll("\\\\", "/");
		if (fileName.startsWith("/")) {
			fileName = fileName.substring(1);
		}
		
		InputStream is = null;
		byte[] fileBytes = null;
		try {
			if (!localFile.exists()) {
				throw new RuntimeException(
						IdeCommonMessage.get()
								.getMessage(
										"reportcenterserver.notfindfile")
								+ localFile.getAbsolutePath());
			}
			is = new FileInputStream(localFile);
			fileBytes = GM.inputStream2Bytes(is);
		} catch (Exception x) {
			throw new RuntimeException(x);
		} finally {
			if (is != null)
				try {
					is.close();

				} catch (Exception x) {
				}
		}
		int action;
		if (area == 1) {
			action = 10;
		} else {
			action = 0;
		}
		String uploadUrl = manageUrl + "?action=" + action + "&isCover="
				+ isCover + "&fileName=" + encodeParam(fileName);
		ask.setAttr("data", fileBytes);
		ServerReply reply = getReply(uploadUrl, ask);
		if (reply != null) {
			String error = reply.getError();
			Throwable th = reply.getThrowable();
			if (StringUtils.isValidString(error) || th != null) {
				throw new RuntimeException(error,th);
			} else {
				return;
			}
		}
		message.append(IdeCommonMessage.get()
				.getMessage("reportcenterserver.uploadfailed"));
		throw new RuntimeException(message.toString());
	}

	/**
	 * Deletes a cloud path with action 12 for area 1 and 2 otherwise, after the same slash
	 * handling as save. Success adds a removed notice and logs it; after a null reply a failure
	 * text is added and thrown.
	 */
	public void remove(String filePath, byte area) {
		ask.setAttrMap(null);
		filePath = filePath.replaceAll("\\\\", "/");
		if (filePath.startsWith("/")) {
			filePath = filePath.substring(1);
		}
		int action;
		if (area == 1) {
			action = 12;
		} else {
			action = 2;
		}
		String url = manageUrl + "?action=" + action + "&fileName="
				+ encodeParam(filePath);
		ServerReply reply = getReply(url, ask);
		if (reply != null) {
			String error = reply.getError();
			Throwable th = reply.getThrowable();
			if (StringUtils.isValidString(error) || th != null) {
				throw new RuntimeException(error, th);
			} else {
				message.append(IdeSplMessage.get().getMessage("cloudclient.removesucc", filePath));
				showMessage();
				return;
			}
		}
		message.append(IdeSplMessage.get().getMessage("cloudclient.removefaild", filePath));
		throw new RuntimeException(message.toString());
	}

	/**
	 * Lists with no type filter.
	 */
	public List<FileInfo> listFiles(String path, byte area) {
		return listFiles(path, null, area);
	}

	/**
	 * Lists the entries under path, with action 17 for area 1 and 7 otherwise. The url always ends
	 * with &types=, followed by fileExts when it is non-blank, and fileExts is not URL-encoded.
	 * Unlike most calls here, a null reply does not throw: the HTTP failure text is logged and
	 * null is returned, which resumableDownloadAreaDir treats as nothing to download.
	 */
	public List<FileInfo> listFiles(String path, String fileExts, byte area) {
		ask.setAttrMap(null);
		int action;
		if (area == 1) {
			action = 17;
		} else {
			action = 7;
		}
		String listFileUrl = manageUrl + "?action=" + action
				+ "&relativePath=";
		if (!isRootPath(path)) {
			listFileUrl += encodeParam(path);
		}
		
		listFileUrl += "&types=";
		if (StringUtils.isValidString(fileExts)) {
			listFileUrl += fileExts;
		}
		ServerReply reply = getReply(listFileUrl, ask);
		if (reply != null) {
			String error = reply.getError();
			Throwable th = reply.getThrowable();
			if (StringUtils.isValidString(error) || th != null) {
				throw new RuntimeException(error,th);
			} else {
				// The list arrives as a serialized object in the attribute files; the cast is
				// unchecked.
				List<FileInfo> files = (List<FileInfo>) reply.getAttr("files");
				return files;
			}
		}
		
		showMessage();
		return null;
	}

	/**
	 * Submit debugging task on the server
	 * @param spl String
	 * @param area byte
	 * @return Integer
	 */
	public Integer createDebugger(String spl, byte area) {
		// Opens a debug session for the script named by spl. The ask carries the area as a byte, 2
		// for area 1 and 1 otherwise, and the url carries spl and the user id, both URL-encoded.
		// The returned debuggerId is needed by each later debug call, and those calls return at
		// once, without a request, when it is null.
		ask.setAttrMap(null);
		ask.setAttr("area", area == 1 ? (byte) 2 : (byte) 1);
		String createDebuggerUrl = debugUrl + "?action=8&spl="
				+ encodeParam(spl) + "&userId=" + encodeParam(ask.getUserId());
		ServerReply reply = getReply(createDebuggerUrl, ask);
		Integer debuggerId = null;
		if (reply != null) {
			String error = reply.getError();
			Throwable th = reply.getThrowable();
			// An error text or a throwable carried in the reply is rethrown together, with the
			// throwable as the cause.
			if (StringUtils.isValidString(error) || th != null) {
				throw new RuntimeException(error,th);
			} else {
				debuggerId = (Integer) reply.getAttr("debuggerId");
				showMessage();
				return debuggerId;
			}
		}

		// Reached only when getReply returned null: message already holds the url and status code
		// from getConnection, and this text is appended after it before the throw.
		message.append(IdeSplMessage.get().getMessage("cloudclient.createdebuggerfaild"));
		throw new RuntimeException(message.toString());
	}

	/**
	 * Sends a whole ParamList as the params attribute with action 27.
	 */
	public void setContextParams(Integer debuggerId, ParamList pl) {
		if (debuggerId == null) {
			return;
		}
		ask.setAttrMap(null);
		ask.setAttr("params", pl);
		String setParamUrl = debugUrl + "?action=27&id="
				+ debuggerId.intValue();
		ServerReply reply = getReply(setParamUrl, ask);
		if (reply != null) {
			String error = reply.getError();
			Throwable th = reply.getThrowable();
			if (StringUtils.isValidString(error) || th != null) {
				throw new RuntimeException(error,th);
			} else {
				showMessage();
				return;
			}
		}

		message.append(IdeSplMessage.get().getMessage("cloudclient.setcontextparamsfaild"));
		throw new RuntimeException(message.toString());
	}

	/**
	 * Sets one cell's expression. The text goes in the ask attribute exp rather than the url, so
	 * it needs no encoding, and the failure message names the cell by CellLocation.getCellId(row,
	 * col).
	 */
	public void setExp(Integer debuggerId, int row, int col, String exp) {
		if (debuggerId == null) {
			return;
		}
		ask.setAttrMap(null);
		ask.setAttr("exp", exp);
		String setExpUrl = debugUrl + "?action=22&id=" + debuggerId.intValue()
				+ "&row=" + row + "&col=" + col;
		ServerReply reply = getReply(setExpUrl, ask);
		if (reply != null) {
			String error = reply.getError();
			Throwable th = reply.getThrowable();
			if (StringUtils.isValidString(error) || th != null) {
				throw new RuntimeException(error,th);
			} else {
				showMessage();
				return;
			}
		}

		String cellId = CellLocation.getCellId(row, col);
		message.append(IdeSplMessage.get().getMessage("cloudclient.setexpfaild", cellId));
		throw new RuntimeException(message.toString());
	}

	/**
	 * Sets many cell expressions in one request: the map goes as the expMap attribute with action
	 * 23.
	 */
	public void setExps(Integer debuggerId, Map<String, String> expMap) {
		if (debuggerId == null) {
			return;
		}
		ask.setAttrMap(null);
		ask.setAttr("expMap", expMap);
		String setExpsUrl = debugUrl + "?action=23&id="
				+ debuggerId.intValue();
		ServerReply reply = getReply(setExpsUrl, ask);
		if (reply != null) {
			String error = reply.getError();
			Throwable th = reply.getThrowable();
			if (StringUtils.isValidString(error) || th != null) {
				throw new RuntimeException(error,th);
			} else {
				showMessage();
				return;
			}
		}

		message.append(IdeSplMessage.get().getMessage("cloudclient.setexpsfaild"));
		throw new RuntimeException(message.toString());
	}

	/**
	 * Requests count columns at col with action 15 and returns the cellList attribute the server
	 * sends back.
	 */
	public List<String> insertCol(Integer debuggerId, int col, int count) {
		if (debuggerId == null) {
			return null;
		}
		ask.setAttrMap(null);
		String insertColUrl = debugUrl + "?action=15&id="
				+ debuggerId.intValue() + "&col=" + col + "&count=" + count;
		List<String> cells = null;
		ServerReply reply = getReply(insertColUrl, ask);
		if (reply != null) {
			String error = reply.getError();
			Throwable th = reply.getThrowable();
			if (StringUtils.isValidString(error) || th != null) {
				throw new RuntimeException(error,th);
			} else {
				cells = (List<String>) reply.getAttr("cellList");
				showMessage();
				return cells;
			}
		}

		message.append(IdeSplMessage.get().getMessage("cloudclient.insertcolfaild"));
		throw new RuntimeException(message.toString());
	}

	/**
	 * Appends count columns with action 1; nothing is read from a successful reply.
	 */
	public void addCol(Integer debuggerId, int count) {
		if (debuggerId == null) {
			return;
		}
		ask.setAttrMap(null);
		String addColUrl = debugUrl + "?action=1&id="
				+ debuggerId.intValue() + "&count=" + count;
		ServerReply reply = getReply(addColUrl, ask);
		if (reply != null) {
			String error = reply.getError();
			Throwable th = reply.getThrowable();
			if (StringUtils.isValidString(error) || th != null) {
				throw new RuntimeException(error,th);
			} else {
				return;
			}
		}

		message.append(IdeSplMessage.get().getMessage("cloudclient.addcolfaild"));
		throw new RuntimeException(message.toString());
	}

	/**
	 * Removes count columns at col with action 24 and returns the cellList the server sends back.
	 */
	public List<String> removeCol(Integer debuggerId, int col, int count) {
		if (debuggerId == null) {
			return null;
		}
		ask.setAttrMap(null);
		String removeColUrl = debugUrl + "?action=24&id="
				+ debuggerId.intValue() + "&col=" + col + "&count=" + count;
		List<String> cells = null;
		ServerReply reply = getReply(removeColUrl, ask);
		if (reply != null) {
			String error = reply.getError();
			Throwable th = reply.getThrowable();
			if (StringUtils.isValidString(error) || th != null) {
				throw new RuntimeException(error,th);
			} else {
				cells = (List<String>) reply.getAttr("cellList");
				showMessage();
				return cells;
			}
		}

		message.append(IdeSplMessage.get().getMessage("cloudclient.removecolfaild"));
		throw new RuntimeException(message.toString());
	}

	/**
	 * Requests count rows at row with action 16 and returns the cellList from the reply.
	 */
	public List<String> insertRow(Integer debuggerId, int row, int count) {
		if (debuggerId == null) {
			return null;
		}
		ask.setAttrMap(null);
		String insertRowUrl = debugUrl + "?action=16&id="
				+ debuggerId.intValue() + "&row=" + row + "&count=" + count;
		List<String> cells = null;
		ServerReply reply = getReply(insertRowUrl, ask);
		if (reply != null) {
			String error = reply.getError();
			Throwable th = reply.getThrowable();
			if (StringUtils.isValidString(error) || th != null) {
				throw new RuntimeException(error,th);
			} else {
				cells = (List<String>) reply.getAttr("cellList");
				showMessage();
				return cells;
			}
		}

		message.append(IdeSplMessage.get().getMessage("cloudclient.insertrowfaild"));
		throw new RuntimeException(message.toString());
	}

	/**
	 * Appends count rows with action 2.
	 */
	public void addRow(Integer debuggerId, int count) {
		if (debuggerId == null) {
			return;
		}
		ask.setAttrMap(null);
		String addRowUrl = debugUrl + "?action=2&id="
				+ debuggerId.intValue() + "&count=" + count;
		ServerReply reply = getReply(addRowUrl, ask);
		if (reply != null) {
			String error = reply.getError();
			Throwable th = reply.getThrowable();
			if (StringUtils.isValidString(error) || th != null) {
				throw new RuntimeException(error,th);
			} else {
				showMessage();
				return;
			}
		}

		message.append(IdeSplMessage.get().getMessage("cloudclient.addrowfaild"));
		throw new RuntimeException(message.toString());
	}

	/**
	 * Removes count rows at row with action 25 and returns the cellList from the reply.
	 */
	public List<String> removeRow(Integer debuggerId, int row, int count) {
		if (debuggerId == null) {
			return null;
		}
		ask.setAttrMap(null);
		String removeRowUrl = debugUrl + "?action=25&id="
				+ debuggerId.intValue() + "&row=" + row + "&count=" + count;
		List<String> cells = null;
		ServerReply reply = getReply(removeRowUrl, ask);
		if (reply != null) {
			String error = reply.getError();
			Throwable th = reply.getThrowable();
			if (StringUtils.isValidString(error) || th != null) {
				throw new RuntimeException(error,th);
			} else {
				cells = (List<String>) reply.getAttr("cellList");
				showMessage();
				return cells;
			}
		}

		message.append(IdeSplMessage.get()
				.getMessage("cloudclient.removerowfaild"));
		throw new RuntimeException(message.toString());
	}

	/**
	 * Moves the cell block fromArea to toArea with action 9. Both Area objects travel as the ask
	 * attributes from and to, and the changed cells come back as cellList.
	 */
	public List<String> cut(Integer debuggerId, Area fromArea, Area toArea) {
		if (debuggerId == null) {
			return null;
		}
		ask.setAttrMap(null);
		ask.setAttr("from", fromArea);
		ask.setAttr("to", toArea);
		String cutUrl = debugUrl + "?action=9&id="
				+ debuggerId.intValue();
		List<String> cells = null;
		ServerReply reply = getReply(cutUrl, ask);
		if (reply != null) {
			String error = reply.getError();
			Throwable th = reply.getThrowable();
			if (StringUtils.isValidString(error) || th != null) {
				throw new RuntimeException(error,th);
			} else {
				cells = (List<String>) reply.getAttr("cellList");
				showMessage();
				return cells;
			}
		}

		message.append(IdeSplMessage.get().getMessage("cloudclient.cutfaild"));
		throw new RuntimeException(message.toString());
	}

	/**
	 * Runs the script with action 18 and returns the cellLocation attribute of the reply.
	 */
	public CellLocation run(Integer debuggerId) {
		if (debuggerId == null) {
			return null;
		}
		ask.setAttrMap(null);
		String runUrl = debugUrl + "?action=18&id="
				+ debuggerId.intValue();
		CellLocation cl = null;
		ServerReply reply = getReply(runUrl, ask);
		if (reply != null) {
			String error = reply.getError();
			Throwable th = reply.getThrowable();
			if (StringUtils.isValidString(error) || th != null) {
				throw new RuntimeException(error,th);
			} else {
				cl = (CellLocation) reply.getAttr("cellLocation");
				showMessage();
				return cl;
			}
		}

		message.append(IdeSplMessage.get().getMessage("cloudclient.runfaild"));
		throw new RuntimeException(message.toString());
	}

	/**
	 * Runs the next step with action 19 and returns the cellLocation attribute of the reply.
	 */
	public CellLocation runNext(Integer debuggerId) {
		if (debuggerId == null) {
			return null;
		}
		ask.setAttrMap(null);
		String runNextUrl = debugUrl + "?action=19&id="
				+ debuggerId.intValue();
		CellLocation cl = null;
		ServerReply reply = getReply(runNextUrl, ask);
		if (reply != null) {
			String error = reply.getError();
			Throwable th = reply.getThrowable();
			if (StringUtils.isValidString(error)|| th != null) {
				throw new RuntimeException(error,th);
			} else {
				cl = (CellLocation) reply.getAttr("cellLocation");
				showMessage();
				return cl;
			}
		}

		message.append(IdeSplMessage.get().getMessage("cloudclient.runnextfaild"));
		throw new RuntimeException(message.toString());
	}

	/**
	 * Runs up to the cell at row and col with action 21. The breakpoint list goes in the ask
	 * attribute break, so each call sends the current breakpoints along.
	 */
	public CellLocation runTo(Integer debuggerId, int row, int col,
			List<CellLocation> breakPoints) {
		if (debuggerId == null) {
			return null;
		}
		ask.setAttrMap(null);
		ask.setAttr("break", breakPoints);
		String runToUrl = debugUrl + "?action=21&id=" + debuggerId.intValue()
				+ "&row=" + row + "&col=" + col;
		ServerReply reply = getReply(runToUrl, ask);
		if (reply != null) {
			String error = reply.getError();
			Throwable th = reply.getThrowable();
			if (StringUtils.isValidString(error) || th != null) {
				throw new RuntimeException(error,th);
			} else {
				CellLocation cl = (CellLocation) reply.getAttr("cellLocation");
				showMessage();
				return cl;
			}
		}

		message.append(IdeSplMessage.get().getMessage("cloudclient.runtofaild"));
		throw new RuntimeException(message.toString());
	}

	/**
	 * Runs the single cell at row and col with action 20; nothing is read from a successful reply.
	 */
	public void runCell(Integer debuggerId, int row, int col) {
		if (debuggerId == null) {
			return;
		}
		ask.setAttrMap(null);
		String runCellUrl = debugUrl + "?action=20&id="
				+ debuggerId.intValue() + "&row=" + row + "&col=" + col;
		ServerReply reply = getReply(runCellUrl, ask);
		if (reply != null) {
			String error = reply.getError();
			Throwable th = reply.getThrowable();
			if (StringUtils.isValidString(error) || th != null) {
				throw new RuntimeException(error,th);
			} else {
				showMessage();
				return;
			}
		}

		message.append(IdeSplMessage.get()
				.getMessage("cloudclient.runcellfaild"));
		throw new RuntimeException(message.toString());
	}

	/**
	 * Steps into the cell at row and col with action 29 and fills a new StepInfo from five reply
	 * attributes: type, funcLocation, exeCellLocation, endRow and filePath. type and endRow are
	 * read through Number, so any numeric wrapper converts, but a missing one raises a
	 * NullPointerException.
	 */
	public StepInfo stepInto(Integer debuggerId, int row, int col) {
		if (debuggerId == null) {
			return null;
		}
		ask.setAttrMap(null);
		StepInfo stepInfo = new StepInfo();
		String stepIntoUrl = debugUrl + "?action=29&id="
				+ debuggerId.intValue() + "&row=" + row + "&col=" + col;
		ServerReply reply = getReply(stepIntoUrl, ask);
		if (reply != null) {
			String error = reply.getError();
			Throwable th = reply.getThrowable();
			if (StringUtils.isValidString(error) || th != null) {
				throw new RuntimeException(error,th);
			} else {
				stepInfo.type = ((Number) reply.getAttr("type")).byteValue();
				stepInfo.funcLocation = (CellLocation) reply
						.getAttr("funcLocation");
				stepInfo.exeLocation = (CellLocation) reply
						.getAttr("exeCellLocation");
				stepInfo.endRow = ((Number) reply.getAttr("endRow"))
						.intValue();
				stepInfo.filePath = (String) reply.getAttr("filePath");
				showMessage();
				return stepInfo;
			}
		}

		message.append(IdeSplMessage.get().getMessage("cloudclient.stepinto"));
		throw new RuntimeException(message.toString());
	}

	/**
	 * Returns the value attribute of the reply for the cell at row and col, unchanged.
	 */
	public Object calcReturnValue(Integer debuggerId, int row, int col) {
		if (debuggerId == null) {
			return null;
		}
		ask.setAttrMap(null);
		String calReturnValueUrl = debugUrl + "?action=?&id="
				+ debuggerId.intValue() + "&row=" + row + "&col=" + col;
		ServerReply reply = getReply(calReturnValueUrl, ask);
		if (reply != null) {
			String error = reply.getError();
			Throwable th = reply.getThrowable();
			if (StringUtils.isValidString(error) || th != null) {
				throw new RuntimeException(error,th);
			} else {
				Object val = reply.getAttr("value");
				showMessage();
				return val;
			}
		}

		message.append(IdeSplMessage.get().getMessage("cloudclient.calcreturnvaluefaild"));
		throw new RuntimeException(message.toString());
	}

	/**
	 * Fetches the value of the cell at row and col with action 13; the failure text names the cell
	 * by its id.
	 */
	public Object getValue(Integer debuggerId, int row, int col) {
		if (debuggerId == null) {
			return null;
		}
		ask.setAttrMap(null);
		String getValueUrl = debugUrl + "?action=13&id="
				+ debuggerId.intValue() + "&row=" + row + "&col=" + col;
		ServerReply reply = getReply(getValueUrl, ask);
		if (reply != null) {
			String error = reply.getError();
			Throwable th = reply.getThrowable();
			if (StringUtils.isValidString(error) || th != null) {
				throw new RuntimeException(error,th);
			} else {
				Object val = reply.getAttr("value");
				showMessage();
				return val;
			}
		}
		message.append(IdeSplMessage.get().getMessage("cloudclient.getvaluefaild", CellLocation.getCellId(row, col)));
		throw new RuntimeException(message.toString());
	}

	/**
	 * Fetches part of a cell's value as a Sequence with action 12. from and num go into the url as
	 * given, and the slice comes back in the value attribute.
	 */
	public Sequence getSegmentValue(Integer debuggerId, int row, int col, int from, int num) {
		if (debuggerId == null) {
			return null;
		}
		ask.setAttrMap(null);
		String getSegmentValueUrl = debugUrl + "?action=12&id="
				+ debuggerId.intValue() + "&row=" + row + "&col=" + col
				+ "&from=" + from + "&num=" + num;
		ServerReply reply = getReply(getSegmentValueUrl, ask);
		if (reply != null) {
			String error = reply.getError();
			Throwable th = reply.getThrowable();
			if (StringUtils.isValidString(error) || th != null) {
				throw new RuntimeException(error,th);
			} else {
				Sequence val = (Sequence) reply.getAttr("value");
				showMessage();
				return val;
			}
		}

		message.append(IdeSplMessage.get().getMessage("cloudclient.getsegvaluefaild"));
		throw new RuntimeException(message.toString());
	}

	/**
	 * Interrupts the running script with action 17.
	 */
	public void interrupt(Integer debuggerId) {
		if (debuggerId == null) {
			return;
		}
		ask.setAttrMap(null);
		String interruptUrl = debugUrl + "?action=17&id="
				+ debuggerId.intValue();
		ServerReply reply = getReply(interruptUrl, ask);
		if (reply != null) {
			String error = reply.getError();
			Throwable th = reply.getThrowable();
			if (StringUtils.isValidString(error) || th != null) {
				throw new RuntimeException(error ,th);
			} else {
				showMessage();
				return;
			}
		}

		message.append(IdeSplMessage.get()
				.getMessage("cloudclient.interruptfaild"));
		throw new RuntimeException(message.toString());
	}

	/**
	 * Stops the run with action 30.
	 */
	public void stopRun(Integer debuggerId) {
		if (debuggerId == null) {
			return;
		}
		ask.setAttrMap(null);
		String stopUrl = debugUrl + "?action=30&id=" + debuggerId.intValue();
		ServerReply reply = getReply(stopUrl, ask);
		if (reply != null) {
			String error = reply.getError();
			Throwable th = reply.getThrowable();
			if (StringUtils.isValidString(error) || th != null) {
				throw new RuntimeException(error,th);
			} else {
				showMessage();
				return;
			}
		}

		message.append(IdeSplMessage.get().getMessage("cloudclient.stopfaild"));
		throw new RuntimeException(message.toString());
	}

	/**
	 * Resets the cell set with action 26.
	 */
	public void resetCellSet(Integer debuggerId) {
		if (debuggerId == null) {
			return;
		}
		ask.setAttrMap(null);
		String resetUrl = debugUrl + "?action=26&id="
				+ debuggerId.intValue();
		ServerReply reply = getReply(resetUrl, ask);
		if (reply != null) {
			String error = reply.getError();
			Throwable th = reply.getThrowable();
			if (StringUtils.isValidString(error) || th != null) {
				throw new RuntimeException(error,th);
			} else {
				showMessage();
				return;
			}
		}

		message.append(IdeSplMessage.get().getMessage("cloudclient.resetfaild"));
		throw new RuntimeException(message.toString());
	}

	/**
	 * Sends action 33 with no id in the url; debuggerId only decides whether the request is sent
	 * at all.
	 */
	public void resetGlobal(Integer debuggerId) {
		if (debuggerId == null) {
			return;
		}
		ask.setAttrMap(null);
		String resetUrl = debugUrl + "?action=33";
		ServerReply reply = getReply(resetUrl, ask);
		if (reply != null) {
			String error = reply.getError();
			Throwable th = reply.getThrowable();
			if (StringUtils.isValidString(error) || th != null) {
				throw new RuntimeException(error,th);
			} else {
				showMessage();
				return;
			}
		}

		message.append(IdeSplMessage.get().getMessage("cloudclient.resetglobalfaild"));
		throw new RuntimeException(message.toString());
	}

	/**
	 * Closes the space with action 6.
	 */
	public void closeSpace(Integer debuggerId) {
		if (debuggerId == null) {
			return;
		}
		ask.setAttrMap(null);
		String closeSpaceUrl = debugUrl + "?action=6&id="
				+ debuggerId.intValue();
		ServerReply reply = getReply(closeSpaceUrl, ask);
		if (reply != null) {
			String error = reply.getError();
			Throwable th = reply.getThrowable();
			if (StringUtils.isValidString(error) || th != null) {
				throw new RuntimeException(error,th);
			} else {
				showMessage();
				return;
			}
		}

		message.append(IdeSplMessage.get().getMessage(
				"cloudclient.closespacefaild"));
		throw new RuntimeException(message.toString());
	}

	/**
	 * Closes the debugger with action 5.
	 */
	public void close(Integer debuggerId) {
		if (debuggerId == null) {
			return;
		}
		ask.setAttrMap(null);
		String closeUrl = debugUrl + "?action=5&id="
				+ debuggerId.intValue();
		ServerReply reply = getReply(closeUrl, ask);
		if (reply != null) {
			String error = reply.getError();
			Throwable th = reply.getThrowable();
			if (StringUtils.isValidString(error) || th != null) {
				throw new RuntimeException(error,th);
			} else {
				showMessage();
				return;
			}
		}

		message.append(IdeSplMessage.get().getMessage("cloudclient.closefaild"));
		throw new RuntimeException(message.toString());
	}

	/**
	 * Evaluates an expression with action 4; a null id or a blank expression returns null with no
	 * request. The expression travels in the ask attribute exp, and the result comes back as sent,
	 * with no CloudValue unwrapping.
	 */
	public Object calcExp(Integer debuggerId, String expStr) {
		if (debuggerId == null) {
			return null;
		}
		if (!StringUtils.isValidString(expStr)) {
			return null;
		}

		ask.setAttrMap(null);
		ask.setAttr("exp", expStr);
		String calcExpUrl = debugUrl + "?action=4&id="
				+ debuggerId.intValue();

		Object val = null;
		ServerReply reply = getReply(calcExpUrl, ask);
		if (reply != null) {
			String error = reply.getError();
			Throwable th = reply.getThrowable();
			if (StringUtils.isValidString(error) || th != null) {
				throw new RuntimeException(error,th);
			} else {
				val = reply.getAttr("value");
				showMessage();
				return val;
			}
		}

 		message.append(IdeSplMessage.get().getMessage(
				"cloudclient.calcexpfaild", expStr));
		throw new RuntimeException(message.toString());
	}

	/**
	 * A null id gives false with no request; otherwise action 14 is sent and the Boolean hasReturn
	 * attribute is unboxed into the result.
	 */
	public boolean hasReturn(Integer debuggerId) {
		if (debuggerId == null) {
			return false;
		}
		ask.setAttrMap(null);
		String getDispTypesUrl = debugUrl + "?action=14&id="
				+ debuggerId.intValue();
		boolean hasReturn = false;
		ServerReply reply = getReply(getDispTypesUrl, ask);
		if (reply != null) {
			String error = reply.getError();
			Throwable th = reply.getThrowable();
			if (StringUtils.isValidString(error) || th != null) {
				throw new RuntimeException(error,th);
			} else {
				hasReturn = (Boolean) reply.getAttr("hasReturn");
				showMessage();
				return hasReturn;
			}
		}

		message.append(IdeSplMessage.get().getMessage("cloudclient.hasreturnfaild"));
		throw new RuntimeException(message.toString());
	}

	/**
	 * Fetches n items of the value at row and col as a Sequence with action 32.
	 */
	public Sequence peek(Integer debuggerId, int row, int col, int n) {
		if (debuggerId == null) {
			return null;
		}
		ask.setAttrMap(null);
		String peekUrl = debugUrl + "?action=32&id=" + debuggerId.intValue()
				+ "&row=" + row + "&col=" + col + "&n=" + n;
		ServerReply reply = getReply(peekUrl, ask);
		if (reply != null) {
			String error = reply.getError();
			Throwable th = reply.getThrowable();
			if (StringUtils.isValidString(error) || th != null) {
				throw new RuntimeException(error,th);
			} else {
				Sequence val = (Sequence) reply.getAttr("value");
				showMessage();
				return val;
			}
		}

		message.append(IdeSplMessage.get().getMessage("cloudclient.peekfaild"));
		throw new RuntimeException(message.toString());
	}

	/**
	 * Fetches the cells' display types as a byte[][] from the types attribute, using action 11.
	 */
	public byte[][] getCellDispTypes(Integer debuggerId) {
		if (debuggerId == null) {
			return null;
		}
		ask.setAttrMap(null);
		String getDispTypesUrl = debugUrl + "?action=11&id="
				+ debuggerId.intValue();
		byte[][] val = null;
		ServerReply reply = getReply(getDispTypesUrl, ask);
		if (reply != null) {
			String error = reply.getError();
			Throwable th = reply.getThrowable();
			if (StringUtils.isValidString(error) || th != null) {
				throw new RuntimeException(error,th);
			} else {
				val = (byte[][]) reply.getAttr("types");
				showMessage();
				return val;
			}
		}

		message.append(IdeSplMessage.get().getMessage("cloudclient.getdisptypesfaild"));
		throw new RuntimeException(message.toString());
	}

	/**
	 * Fetches the context ParamList with action 7, then replaces each CloudValue in it by its
	 * value, in place, before returning it.
	 */
	public ParamList getContextParamList(Integer debuggerId) {
		if (debuggerId == null) {
			return null;
		}
		ask.setAttrMap(null);
		String getContextParamUrl = debugUrl + "?action=7&id="
				+ debuggerId.intValue();
		ServerReply reply = getReply(getContextParamUrl, ask);
		if (reply != null) {
			String error = reply.getError();
			Throwable th = reply.getThrowable();
			if (StringUtils.isValidString(error) || th != null) {
				throw new RuntimeException(error,th);
			} else {
				ParamList pl = (ParamList) reply.getAttr("params");
				transParamListValue(pl);
				showMessage();
				return pl;
			}
		}

		message.append(IdeSplMessage.get().getMessage("cloudclient.getcontextparamsfaild"));
		throw new RuntimeException(message.toString());
	}

	/**
	 * Fetches a map from string keys to Param arrays with action 28, then walks each array and
	 * unwraps any CloudValue in place; null arrays and null params are skipped.
	 */
	public HashMap<String, Param[]> getSpaceParams(Integer debuggerId) {
		if (debuggerId == null) {
			return null;
		}
		ask.setAttrMap(null);
		String getSpaceParamUrl = debugUrl + "?action=28&id="
				+ debuggerId.intValue();
		ServerReply reply = getReply(getSpaceParamUrl, ask);
		if (reply != null) {
			String error = reply.getError();
			Throwable th = reply.getThrowable();
			if (StringUtils.isValidString(error) || th != null) {
				throw new RuntimeException(error,th);
			} else {
				HashMap<String, Param[]> spaceParams = (HashMap<String, Param[]>) reply
						.getAttr("params");
				if (spaceParams != null) {
					Iterator<String> it = spaceParams.keySet().iterator();
					while (it.hasNext()) {
						Param[] params = spaceParams.get(it.next());
						if (params != null) {
							for (Param p : params) {
								transParamValue(p);
							}
						}
					}
				}
				showMessage();
				return spaceParams;
			}
		}

		message.append(IdeSplMessage.get().getMessage("cloudclient.getspaceparamsfaild"));
		throw new RuntimeException(message.toString());
	}

	/**
	 * Fetches the env ParamList with action 10 and unwraps its CloudValues in place, the same way
	 * getContextParamList does.
	 */
	public ParamList getEnvParamList(Integer debuggerId) {
		if (debuggerId == null) {
			return null;
		}
		ask.setAttrMap(null);
		String getEnvParamUrl = debugUrl + "?action=10&id="
				+ debuggerId.intValue();
		ServerReply reply = getReply(getEnvParamUrl, ask);
		if (reply != null) {
			String error = reply.getError();
			Throwable th = reply.getThrowable();
			if (StringUtils.isValidString(error) || th != null) {
				throw new RuntimeException(error,th);
			} else {
				ParamList pl = (ParamList) reply.getAttr("params");
				transParamListValue(pl);
				showMessage();
				return pl;
			}
		}

		message.append(IdeSplMessage.get().getMessage("cloudclient.getenvparamsfaild"));
		throw new RuntimeException(message.toString());
	}

	/**
	 * Replaces every CloudValue in the param list with its local value.
	 * @param pl ParamList
	 */
	private void transParamListValue(ParamList pl) {
		// A null list is skipped; each element is changed in place, so the caller's own list ends
		// up holding the unwrapped values.
		if (pl == null)
			return;
		for (int i = 0; i < pl.count(); i++) {
			transParamValue(pl.get(i));
		}
	}

	/**
	 * If the param value is a CloudValue, replaces it with its local value.
	 * @param p Param
	 */
	private void transParamValue(Param p) {
		if (p == null)
			return;
		Object val = p.getValue();
		// Only one level is unwrapped: if a CloudValue held another CloudValue, the inner one
		// would stay as it is.
		if (val != null && val instanceof CloudValue) {
			CloudValue cv = (CloudValue) val;
			p.setValue(cv.getValue());
		}
	}

	/**
	 * Fetches all three parameter groups in one request with action 3, into a three-slot array:
	 * slot 0 holds the context ParamList, slot 1 the space map and slot 2 the env ParamList.
	 * Unlike the single getters, these values are returned without CloudValue unwrapping.
	 */
	public Object[] bindParamsGet(Integer debuggerId) {
		if (debuggerId == null) {
			return null;
		}
		ask.setAttrMap(null);
		String getContextParamUrl = debugUrl + "?action=3&id="
				+ debuggerId.intValue();
		ServerReply reply = getReply(getContextParamUrl, ask);
		Object[] params = new Object[3];
		if (reply != null) {
			String error = reply.getError();
			Throwable th = reply.getThrowable();
			if (StringUtils.isValidString(error) || th != null) {
				throw new RuntimeException(error,th);
			} else {
				params[0] = (ParamList) reply.getAttr("contextParamList");
				params[1] = (HashMap<String, Param[]>) reply
						.getAttr("spaceParams");
				params[2] = (ParamList) reply.getAttr("envParamList");
				showMessage();
				return params;
			}
		}

		message.append(IdeSplMessage.get().getMessage("cloudclient.getallparamsfaild"));
		throw new RuntimeException(message.toString());
	}

	public String getName() {
		return name;
	}

	/**
	 * Returns the config name, the same value as getName.
	 */
	public String getAppName() {
		return name;
	}

	/**
	 * Returns the debug endpoint, not the base url.
	 */
	public String getAppUrl() {
		return debugUrl;
	}

	/**
	 * Sends ask to url through getConnection and reads back exactly one serialized ServerReply. A
	 * non-200 status yields null and leaves the failure text in message for the caller. Any
	 * exception, including a connect, read or class-loading failure, is rethrown as a
	 * RuntimeException. The finally closes both streams and disconnects once the reply has been
	 * read.
	 */
	protected ServerReply getReply(String url, ServerAsk ask) {
		InputStream is = null;
		ObjectInputStream ois = null;
		ServerReply reply = null;
		HttpURLConnection uc = null;
		try {
			uc = getConnection(url, ask);
			if (uc == null)
				return null;

			is = uc.getInputStream();
			// The reply object is fully read here, before the finally closes the streams.
			ois = ImUtils.newObjectInputStream(is);
			reply = (ServerReply) ois.readObject();
			return reply;
		} catch (Exception x) {
			throw new RuntimeException(x);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException x) {
				}
			}
			if (ois != null) {
				try {
					ois.close();
				} catch (IOException x) {
				}
			}
			if (uc != null)
				try {
					uc.disconnect();
				} catch (Exception x) {
				}
		}
	}

	/**
	 * Starts each request by replacing message with an empty buffer, so failure text from an
	 * earlier request never carries into this one. It POSTs ask as a Java-serialized object and
	 * waits for the status. On 200 it returns the open connection for the caller to read and
	 * disconnect; otherwise it records the url and the code in message and returns null. The
	 * output streams are closed in the finally in both cases.
	 */
	private HttpURLConnection getConnection(String url, ServerAsk ask)
			throws Exception {
		message = new StringBuffer();
		OutputStream os = null;
		ObjectOutputStream oos = null;
		HttpURLConnection uc = null;
		try {
			URL u = new URL(url);
			uc = (HttpURLConnection) u.openConnection();
			uc.setDoOutput(true);
			uc.setDoInput(true);
			uc.setRequestMethod("POST");
			uc.setUseCaches(false);
			uc.setRequestProperty("Content-type",
					"application/x-java-serialized-object");
			os = uc.getOutputStream();
			oos = new ObjectOutputStream(os);
			// The flush must come before getResponseCode, which completes the request, so the
			// serialized body has to be fully written to the connection first.
			oos.writeObject(ask);
			oos.flush();
			int responseCode = uc.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				return uc;
			} else {
				message.append(url
						+ "\n"
						+ IdeCommonMessage.get().getMessage("reportcenterserver.serverrequestfailure")
						+ responseCode);
			}
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException x) {
				}
			}
			if (oos != null) {
				try {
					oos.close();
				} catch (IOException x) {
				}
			}
		}
		return null;
	}

	/**
	 * Encodes the value as UTF-8 form data, so a b/c.splx becomes a+b%2Fc.splx; null or blank
	 * gives an empty string. The raw text is returned only if UTF-8 were unsupported.
	 */
	private String encodeParam(String urlParam) {
		if (!StringUtils.isValidString(urlParam))
			return "";
		try {
			return URLEncoder.encode(urlParam, "UTF-8");
		} catch (UnsupportedEncodingException x) {
		}
		return urlParam;
	}

	private boolean showMessage = true;

	public void setShowMessage(boolean showMessage) {
		this.showMessage = showMessage;
	}

	/**
	 * Logs the pending message text through showException when it is non-blank. It does not clear
	 * message; the next getConnection does that.
	 */
	protected void showMessage() {
		if (message == null) {
			return;
		}
		String text = message.toString();
		if (!StringUtils.isValidString(text))
			return;
		showException(text);
	}

	/**
	 * Logs at error level; it is protected, so a subclass can show messages another way.
	 */
	protected void showException(Object message) {
		Logger.error(message);
	}

	/**
	 * Extracts each entry of the zip. With a directory target, each entry goes to its own path
	 * under that directory; with any other target, each file entry is written to that one file.
	 * Parent directories are created as needed, and each file gets the entry's time as its
	 * last-modified time. The bytes written are added to readLen on top of what stream2File
	 * counted.
	 */
	private void unzip(String zipFilePath, File targetFile, IMessageHandler handler,
			boolean skipDupName) throws Exception {
		FileOutputStream fileOut = null;
		InputStream inputStream = null;
		ZipFile zipFile = null;
		try {
			byte[] buf = new byte[1024];
			int readBytes = -1;
			zipFile = new ZipFile(zipFilePath);
			Enumeration<?> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = (ZipEntry) entries.nextElement();
				File file;
				if (targetFile.isDirectory()) {
					String name = entry.getName();
					// Backslashes in entry names become slashes, so entries written with either
					// separator land in the right subdirectories.
					name = StringUtils.replace(name, "\\", "/");
					file = new File(targetFile, name);
					// Rejects entries that resolve outside the target after canonicalisation. For
					// target d, a/b.txt becomes d/a/b.txt and passes, while ../e.txt resolves
					// beside d and throws an IOException that ends the whole extraction.
					String targetPath = targetFile.getCanonicalPath();
					String filePath = file.getCanonicalPath();
					if (!filePath.equals(targetPath)
							&& !filePath.startsWith(targetPath + File.separator)) {
						throw new IOException("Invalid zip entry: " + entry.getName());
					}
					// With skipDupName, an existing file or directory is left as it is and only
					// reported.
					if (skipDupName && file.exists()) {
						if (handler != null) {
							handler.output(IdeSplMessage.get().getMessage(
									"cloudclient.fileexists",
									file.getAbsolutePath()));
						}
						continue;
					}
					
				} else {
					file = targetFile;
				}
				if (entry.isDirectory()) {
					if (file.mkdirs() && handler != null) {
						handler.output(IdeSplMessage.get().getMessage(
								"cloudclient.createlocaldir",
								file.getAbsolutePath()));
					}
					
				} else {
					File parent = file.getParentFile();
					if (!parent.exists()) {
						if (parent.mkdirs() && handler != null) {
							handler.output(IdeSplMessage.get().getMessage(
									"cloudclient.createlocaldir",
									parent.getAbsolutePath()));
						}
					}
					try {
						inputStream = zipFile.getInputStream(entry);
						fileOut = new FileOutputStream(file);
						// Copies in 1 KB blocks and stops when read returns 0 or -1.
						while ((readBytes = inputStream.read(buf)) > 0) {
							fileOut.write(buf, 0, readBytes);
							readLen += readBytes;
						}
						fileOut.flush();
						file.setLastModified(entry.getTime());
						if (handler != null) {
							handler.output(IdeSplMessage.get().getMessage(
									"cloudclient.filedownfinish",
									file.getAbsolutePath()));
						}
					} finally {
						// Both streams are closed after each entry, so only one extracted file is
						// open at a time; failures while closing are ignored.
						try {
							if (fileOut != null) {
								fileOut.close();
							}
						} catch (Throwable x) {						
						}
						try {
							if (inputStream != null) {
								inputStream.close();
							}
						} catch (Throwable x) {						
						}
					}
				}
			}
		} finally {
			try {
				zipFile.close();
			} catch (Throwable x) {						
			}
		}
	}

	/**
	 * Running byte count: stream2File resets it and counts the downloaded zip, and unzip then adds
	 * the extracted bytes.
	 */
	private int readLen = 0;

	/**
	 * Copies the whole input to localFile in 4 KB blocks until end of stream, counting bytes into
	 * readLen. The file is opened in append mode, so the bytes go after any existing content. Both
	 * output streams are closed in the finally; the input stream is not closed here.
	 */
	private void stream2File(InputStream in, File localFile) throws IOException {
		FileOutputStream fos = null;
		BufferedOutputStream out = null;
		int count = 0;
		try {
			readLen = 0;
			fos = new FileOutputStream(localFile, true);
			out = new BufferedOutputStream(fos);
			byte[] buf = new byte[4096];
			while ((count = in.read(buf)) != -1) {
				out.write(buf, 0, count);
				readLen += count;
			}
			out.flush();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception ex) {
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception ex) {
				}
			}
		}
	}

}
