/*
 * Dispatches IDE file requests. It reads a serialized ServerAsk from the request body, then picks
 * a handler by the integer "action" parameter. Codes 0–9 go to FileService over the store area,
 * and codes 10–19 go to LocalFileService with the same operations in the same order. The fileName,
 * relativePath and types parameters are read once and shared by every branch. The local group only
 * runs when the server run mode is 1; otherwise it gets an empty common reply.
 */
package com.quatafen.ecloud.server.debug.file;

import com.quatafen.common.Logger;
import com.quatafen.ecloud.server.QVS;
import com.quatafen.ecloud.server.debug.ReplyUtil;
import com.quatafen.ecloud.util.ImUtils;
import com.quatafen.ide.custom.server.ServerAsk;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 统一的文件操作入口
 */
public class FileServlet extends HttpServlet {
	/**
	 * Store-area action codes, matched against the "action" request parameter.
	 */
	public final static int STORE_UPLOAD = 0; // 上传文件
	public final static int STORE_SAVE = 1; // 保存集算文件输出结果
	public final static int STORE_REMOVE = 2; // 删除文件
	public final static int STORE_OPEN = 3; // 打开文件
	public final static int STORE_DOWN_SINGLE = 4;
	public final static int STORE_DOWN_PACKAGE = 5;
	public final static int STORE_DOWN_PACKAGE_RECRUSIVE = 6; // 递归下载文件夹压缩包
	public final static int STORE_GETRESOURCE_LISTFILES = 7;
	public final static int STORE_GETRESOURCE_LISTALLFILES = 8;
	public final static int STORE_GETRESOURCE_LISTDIRS = 9;
	
	/**
	 * Local action codes, each equal to its store counterpart plus 10, so they form the contiguous
	 * range 10..19 that service tests before dispatching.
	 */
	public final static int UPLOAD = 10; // 上传文件
	public final static int SAVE = 11; // 保存集算文件输出结果
	public final static int REMOVE = 12; // 删除文件
	public final static int OPEN = 13; // 打开文件
	public final static int DOWN_SINGLE = 14;
	public final static int DOWN_PACKAGE = 15;
	public final static int DOWN_PACKAGE_RECRUSIVE = 16; // 递归下载文件夹压缩包
	public final static int GETRESOURCE_LISTFILES = 17;
	public final static int GETRESOURCE_LISTALLFILES = 18;
	public final static int GETRESOURCE_LISTDIRS = 19;

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		// 第1步，读取content
		ServerAsk ask = null;
		ObjectInputStream ois = null;
		try {
			// The body is read before any parameter. The upload and save branches are the only
			// ones that pass ask on, so a read or cast failure leaves ask null for them.
			ois = ImUtils.newObjectInputStream(new BufferedInputStream(
					req.getInputStream()));
			Object obj = ois.readObject();
			ask = (ServerAsk) obj;
		} catch (Exception e) {
			// The failure is only logged, so actions that don't use the body (open, remove,
			// download, list) still go ahead.
			Logger.info(e);
		}

		// 第2步，通过action调用相应方法
		FileService fileService = null;
		try {
			// The returned root is ignored. The call acts as a probe: if it throws, FileService is
			// never constructed.
			Consts.getAreaRoot(Consts.AREA_STORE);
			fileService = new FileService();
		} catch (Exception e) {
			// 存储区不可用时 fileService 保持为 null
		}

		// Created on every request regardless of mode, unlike FileService.
		LocalFileService localFileService = new LocalFileService();


		String action = req.getParameter("action");
		int iaction = Integer.parseInt(action);
		String file = req.getParameter("fileName");
		String dir = req.getParameter("relativePath");
		String strtypes = req.getParameter("types");
		ArrayList<String> types = new ArrayList<String>();
		// An absent or empty types parameter yields null rather than an empty list. For example,
		// "spl,txt" yields [spl, txt], with no trimming of the entries.
		if (strtypes == null || strtypes.length() == 0) {
			types = null;
		} else {
			String[] arr = strtypes.split(",");
			for (String t : arr) {
				types.add(t);
			}
		}
		boolean isDebugMode = (QVS.getRunMode() == 1);
		// Example: in run mode 0, action 13 gets an empty map reply and returns, while action 3
		// falls through to the switch.
		if (!isDebugMode && iaction>=UPLOAD && iaction<=GETRESOURCE_LISTDIRS) {
			Map<String, Object> map = new HashMap<String, Object>();
			ReplyUtil.commonReply(resp, map);
			return;
		}
		switch (iaction) {
		case STORE_UPLOAD:
			try {
				// If isCover is absent, the flag is false. Boolean.parseBoolean also gives false
				// for any value other than "true" in any letter case.
				String iscover = req.getParameter("isCover");
				boolean bFlag = false;
				if (iscover != null) {
					bFlag = Boolean.parseBoolean(iscover);
				}
				fileService.uploadFile_ide(ask, bFlag, file, resp);
			} catch (Exception e) {
				e.printStackTrace();
				ReplyUtil.replyErrorJson(resp, 300, "error", e);
			}
			break;
		case STORE_SAVE:
			try {
				Logger.info("ide_save file is " + file);
				// The suffix test is on the lowercased name without a dot, so "a.SPLX" and "a.dfx"
				// both qualify. Other names reach the empty branch and nothing is written to resp
				// here.
				if (file.toLowerCase().endsWith("spl")
						|| file.toLowerCase().endsWith("splx")
						|| file.toLowerCase().endsWith("dfx")) {
					fileService.saveCellSet_ide_singlemotion(ask, file, resp);
				} else { // 普通文件暂时没做处理
				}
			} catch (Exception e) {
				e.printStackTrace();
				ReplyUtil.replyErrorJson(resp, 300, "error", e);
			}
			break;
		case STORE_REMOVE:
			try {
				fileService.ide_removeFile_singlemotion(file, resp);
				// The OK JSON is written by the servlet itself after the service call returns.
				ReplyUtil.replyOkJson(resp);
			} catch (Exception e) {
				e.printStackTrace();
				ReplyUtil.replyErrorJson(resp, 300, "error", e);
			}
			break;
		case STORE_OPEN:
			try {
				Logger.info("open file " + file);
				fileService.ide_open(resp, file);
			} catch (Exception e) {
				e.printStackTrace();
				ReplyUtil.replyErrorJson(resp, 300, "error", e);
			}
			break;
		case STORE_DOWN_SINGLE:
			// The download cases have no try block, so their exceptions leave service for the
			// container to handle.
			fileService.ide_downloadSingle(req, resp, file);
			break;
		case STORE_DOWN_PACKAGE:
			fileService.ide_downloadPackage(req, resp, dir, types);
			break;
		case STORE_DOWN_PACKAGE_RECRUSIVE:
			fileService.ide_downloadRecrusively(req, resp, dir, types);
			break;
		case STORE_GETRESOURCE_LISTFILES:
			// This is the only store branch that tests fileService. When it is null, the reply
			// maps "files" to null.
			if (fileService == null) {
				new ArrayList<Object>();
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("files", null);
				ReplyUtil.commonReply(resp, map);
				return;

			} else {
				fileService.ide_findFilesInCurrentDir(resp, dir, types);
			}
			break;
		case STORE_GETRESOURCE_LISTALLFILES:
			fileService.ide_findFilesRecrusively(resp, dir, types);
			break;
		case STORE_GETRESOURCE_LISTDIRS:
			fileService.ide_findDirsRecrusively(resp, dir);
			break;
			
			
			
		// This mirrors STORE_UPLOAD but targets localFileService, and it is reachable only in run
		// mode 1.
		case UPLOAD:
			try {
				String iscover = req.getParameter("isCover");
				boolean bFlag = false;
				if (iscover != null) {
					bFlag = Boolean.parseBoolean(iscover);
				}
				localFileService.uploadFile_ide(ask, bFlag, file, resp);
			} catch (Exception e) {
				e.printStackTrace();
				ReplyUtil.replyErrorJson(resp, 300, "error", e);
			}
			break;
		case SAVE:
			try {
				Logger.info("ide_save file is " + file);
				if (file.toLowerCase().endsWith("spl")
						|| file.toLowerCase().endsWith("splx")
						|| file.toLowerCase().endsWith("dfx")) {
					localFileService.saveCellSet_ide_singlemotion(ask, file, resp);
				} else { // 普通文件暂时没做处理
				}
			} catch (Exception e) {
				e.printStackTrace();
				ReplyUtil.replyErrorJson(resp, 300, "error", e);
			}
			break;
		case REMOVE:
			try {
				localFileService.ide_removeFile_singlemotion(file, resp);
				ReplyUtil.replyOkJson(resp);
			} catch (Exception e) {
				e.printStackTrace();
				ReplyUtil.replyErrorJson(resp, 300, "error", e);
			}
			break;
		case OPEN:
			try {
				Logger.info("open file " + file);
				localFileService.ide_open(resp, file);
			} catch (Exception e) {
				e.printStackTrace();
				ReplyUtil.replyErrorJson(resp, 300, "error", e);
			}
			break;
		case DOWN_SINGLE:
			localFileService.ide_downloadSingle(req, resp, file);
			break;
		case DOWN_PACKAGE:
			localFileService.ide_downloadPackage(req, resp, dir, types);
			break;
		case DOWN_PACKAGE_RECRUSIVE:
			localFileService.ide_downloadRecrusively(req, resp, dir, types);
			break;
		// Unlike the store listing cases, the local listings are wrapped so that failures become a
		// 300 error JSON.
		case GETRESOURCE_LISTFILES:
			try {
				localFileService.ide_findFilesInCurrentDir(resp, dir, types);
			} catch (Exception e) {
				e.printStackTrace();
				ReplyUtil.replyErrorJson(resp, 300, "error", e);
			}
			break;
		case GETRESOURCE_LISTALLFILES:
			try {
				localFileService.ide_findFilesRecrusively(resp, dir, types);
			} catch (Exception e) {
				e.printStackTrace();
				ReplyUtil.replyErrorJson(resp, 300, "error", e);
			}
			break;
		case GETRESOURCE_LISTDIRS:
			try {
				localFileService.ide_findDirsRecrusively(resp, dir);
			} catch (Exception e) {
				e.printStackTrace();
				ReplyUtil.replyErrorJson(resp, 300, "error", e);
			}
			break;
		// Codes outside 0..19 write nothing to the response.
		default:
			break;
		}
	}

}
