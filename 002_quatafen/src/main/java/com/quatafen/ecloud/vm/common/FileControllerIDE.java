/*
 * Serves the IDE client under /file/ide with upload, save, open, delete, download and listing of
 * files, while FileService does the work itself. Each handler writes its reply straight into the
 * HttpServletResponse and returns nothing; caught failures are answered through
 * ReplyUtil.replyErrorJson with code 300. Most endpoints come in pairs or groups of four that
 * differ only by optional URL parts: a missing relative path is passed on as null to mean the
 * root, and a missing types list is either passed as null or routed to an fs overload without it.
 * Unlike FileController, it carries no devmode condition.
 */
package com.quatafen.ecloud.vm.common;

import com.quatafen.common.Logger;
import com.quatafen.ecloud.vm.common.multipart.MultiPartFileUpload;
import com.quatafen.ecloud.vm.common.multipart.PartRecordManager;
import com.quatafen.ecloud.vm.common.multipart.VarifyService;
import com.quatafen.ecloud.vm.config.AutoConfig;
import com.quatafen.ecloud.vm.util.ReplyUtil;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping(value = "/file/ide")
public class FileControllerIDE {
	/**
	 * fs performs every operation; server supplies the directory used when opening a file.
	 */
	@Autowired
	FileService fs;
	@Autowired
	MultiPartFileUpload bfu;
	@Autowired
	AutoConfig server;
	@Autowired
	VarifyService varify;
	@Autowired
	PartRecordManager prm;

	/** 接收IDE上传的文件
	* @param request
	* @param response
	* @param isCover 文件已存在时是否覆盖
	* @param fileName 含路径的文件名
	*/
	@RequestMapping(value = "/upload/{isCover}/{fileName}")
	public void ide_upload(HttpServletRequest request, HttpServletResponse response,
			@PathVariable(name = "isCover") boolean isCover,@PathVariable(name = "fileName") String fileName) {
		// No reply is written here on success; fs holds the response and answers the IDE itself.
		try {
			fs.uploadFile_ide(request, isCover, fileName, response);
		} catch (Exception e) {
			e.printStackTrace();
			ReplyUtil.replyErrorJson(response, 300, "error", e);
		}
	}

	@RequestMapping(value = "/save/{fileName}")
	public void ide_save(HttpServletRequest request, HttpServletResponse response,
			@PathVariable(name = "fileName") String fileName) {

		try {
			Logger.info("ide_save file is "+fileName);
			// The suffix is compared in lower case and without a dot, so "Report.SPLX" and also
			// "myspl" take the cell-set path; every other name is saved as a plain stream.
			if (fileName.toLowerCase().endsWith("spl") || fileName.toLowerCase().endsWith("splx") || fileName.toLowerCase().endsWith("dfx"))
				fs.saveCellSet_ide_singlemotion(request, fileName, response);
			else {
				fs.saveStreamFile_ide_singlemotion(request, fileName, response);
			}

		} catch (Exception e) {
			e.printStackTrace();
			ReplyUtil.replyErrorJson(response, 300, "error", e);
		}
	}

	/** 删除服务器上的单个文件
	* @param request
	* @param response
	* @param fileName 含路径的文件名
	*/
	@RequestMapping(value = "/remove/{fileName}")
	public void ide_remove(HttpServletRequest request, HttpServletResponse response,
			@PathVariable("fileName") String fileName) {

		try {
			fs.ide_removeFile_singlemotion(request, fileName);

		} catch (Exception e) {
			e.printStackTrace();
			ReplyUtil.replyErrorJson(response, 300, "error", e);
			// Returning here keeps the OK reply from being written after the error reply has
			// already gone out.
			return;
		}
		ReplyUtil.replyOkJson(response);
	}

	@RequestMapping(value = "/open/{fileName}")
	public void ide_getResource(HttpServletRequest request, HttpServletResponse response,
			@PathVariable("fileName") String fileName) {

		// The busi parent directory from AutoConfig is passed to fs as the base path for fileName.
		String root = server.getBusiParent();
		String serverPath = root;
		try {
			Logger.info("open file "+fileName);
			fs.ide_open(request, response, serverPath, fileName);
		} catch (Exception e) {
			e.printStackTrace();
			ReplyUtil.replyErrorJson(response, 300, "error", e);
		}
	}
	
	@RequestMapping(value = "/download/single/{fileName}")
	public void ide_downResource(HttpServletRequest request, HttpServletResponse response,
			@PathVariable("fileName") String fileName) {
		
		// There is no try/catch because ide_downloadSingle declares no checked exception, so any
		// failure is unchecked and left to Spring instead of getting a 300 reply.
		fs.ide_downloadSingle(request, response, fileName);
		
	}
	@RequestMapping(value = "/download/package/{relativePath}")
	public void ide_downPackageResource(HttpServletRequest request, HttpServletResponse response,
			@PathVariable("relativePath") String relativePath) {
		
		// This URL has no {types} segment, so null is passed in its place.
		fs.ide_downloadPackage(request, response, relativePath, null);
		
	}
	/**
	 * Spring splits a comma-separated {types} segment into the list, e.g. "splx,dfx" gives two
	 * entries.
	 */
	@RequestMapping(value = "/download/package/{relativePath}/{types}")
	public void ide_downPackageResource(HttpServletRequest request, HttpServletResponse response,
			@PathVariable("relativePath") String relativePath,
			@PathVariable("types") ArrayList<String> types) {
		
		fs.ide_downloadPackage(request, response, relativePath,types);
		
	}
	
	@RequestMapping(value = "/download/root")
	public void ide_downRootResource(HttpServletRequest request, HttpServletResponse response
			) {
		
		// Both arguments are null: the package is taken from the root with no types given.
		fs.ide_downloadPackage(request, response,null, null);
		
	}
	@RequestMapping(value = "/download/root/{types}")
	public void ide_downRootResource(HttpServletRequest request, HttpServletResponse response,
			@PathVariable("types") ArrayList<String> types) {
		
		fs.ide_downloadPackage(request, response,null,types);
		
	}
	
	@RequestMapping(value = "/download_recrusive/package/{relativePath}")
	public void ide_downPackageResourceRecrusive(HttpServletRequest request, HttpServletResponse response,
			@PathVariable("relativePath") String relativePath) {
		
		// The recursive counterpart of the package downloads, offered in the same four URL forms
		// and likewise without error handling.
		fs.ide_downloadRecrusively(request, response, relativePath,null);
		
	}
	@RequestMapping(value = "/download_recrusive/package/{relativePath}/{types}")
	public void ide_downPackageResourceRecrusive(HttpServletRequest request, HttpServletResponse response,
			@PathVariable("relativePath") String relativePath,
			@PathVariable("types") ArrayList<String> types) {
		
		fs.ide_downloadRecrusively(request, response, relativePath,types);
		
	}
	@RequestMapping(value = "/download_recrusive/root")
	public void ide_downRootResourceRecrusive(HttpServletRequest request, HttpServletResponse response
			) {
		
		fs.ide_downloadRecrusively(request, response,null, null);
		
	}
	@RequestMapping(value = "/download_recrusive/root/{types}")
	public void ide_downRootResourceRecrusive(HttpServletRequest request, HttpServletResponse response,
			@PathVariable("types") ArrayList<String> types) {
		
		fs.ide_downloadRecrusively(request, response,null,types);
		
	}
	/** 获取当前目录下特定文件列表，types指定后缀
	* @param request
	* @param response
	* @param relativePath 相对于中心目录的路径
	* @param types 文件类型，例："ser"
	*/
	@RequestMapping(value = "/list/currentDir/{relativePath}/{types}")
	public void ide_getResourceListFiles(HttpServletRequest request, HttpServletResponse response,
			@PathVariable("relativePath") String relativePath,@PathVariable("types") ArrayList<String> types) {
		
		try {
			// The forms with and without types call different fs overloads rather than passing
			// null for types.
			fs.ide_findFilesInCurrentDir(request, response,relativePath,types);
		} catch (Exception e) {
			e.printStackTrace();
			ReplyUtil.replyErrorJson(response, 300, "error", e);
		}
	}
	@RequestMapping(value = "/list/currentDir/{relativePath}")
	public void ide_getResourceListFiles(HttpServletRequest request, HttpServletResponse response,
			@PathVariable("relativePath") String relativePath) {
		
		try {
			fs.ide_findFilesInCurrentDir(request, response,relativePath);
		} catch (Exception e) {
			e.printStackTrace();
			ReplyUtil.replyErrorJson(response, 300, "error", e);
		}
	}
	
	@RequestMapping(value = "/list/root/{types}")
	public void ide_getResourceListFiles_root(HttpServletRequest request, HttpServletResponse response,
			@PathVariable("types") ArrayList<String> types) {
		
		try {
			// Root listing with a suffix filter passes null as the relative path.
			fs.ide_findFilesInCurrentDir(request, response,null,types);
		} catch (Exception e) {
			e.printStackTrace();
			ReplyUtil.replyErrorJson(response, 300, "error", e);
		}
	}
	@RequestMapping(value = "/list/root")
	public void ide_getResourceListFiles_root(HttpServletRequest request, HttpServletResponse response
			) {
		
		// serverPath is computed only for the log message; fs is given null, not this path.
		String root = server.getBusiParent();
		String serverPath = root;
		Logger.info("list files in dir"+serverPath);
		try {
			fs.ide_findFilesInCurrentDir(request, response,null);
		} catch (Exception e) {
			e.printStackTrace();
			ReplyUtil.replyErrorJson(response, 300, "error", e);
		}
	}
	/** 递归获取指定目录下所有特定文件列表，types指定后缀
	*/
	@RequestMapping(value = "/list/allFilesIn/{relativePath}/{types}")
	public void ide_getResourceListAllFiles(HttpServletRequest request, HttpServletResponse response,
			@PathVariable("relativePath") String relativePath,@PathVariable("types") ArrayList<String> types) {
		
		try {
			// Recursive listing follows the same pattern: null path for the root, and a separate
			// fs overload when no types are given.
			fs.ide_findFilesRecrusively(request, response,relativePath,types);
		} catch (Exception e) {
			e.printStackTrace();
			ReplyUtil.replyErrorJson(response, 300, "error", e);
		}
	}
	/** 递归获取指定目录下所有文件列表
	 * @param request
	 * @param response
	 * @param relativePath 相对路径
	 */
	@RequestMapping(value = "/list/allFilesIn/{relativePath}")
	public void ide_getResourceListAllFiles(HttpServletRequest request, HttpServletResponse response,
			@PathVariable("relativePath") String relativePath) {
		
		try {
			fs.ide_findFilesRecrusively(request, response,relativePath);
		} catch (Exception e) {
			e.printStackTrace();
			ReplyUtil.replyErrorJson(response, 300, "error", e);
		}
	}
	
	@RequestMapping(value = "/list/allFilesInRoot/{types}")
	public void ide_getResourceListAllFiles_root(HttpServletRequest request, HttpServletResponse response,
			@PathVariable("types") ArrayList<String> types) {
		
		try {
			fs.ide_findFilesRecrusively(request, response,null,types);
		} catch (Exception e) {
			e.printStackTrace();
			ReplyUtil.replyErrorJson(response, 300, "error", e);
		}
	}
	@RequestMapping(value = "/list/allFilesInRoot")
	public void ide_getResourceListAllFiles_root(HttpServletRequest request, HttpServletResponse response
			) {
		
		try {
			fs.ide_findFilesRecrusively(request, response,null);
		} catch (Exception e) {
			e.printStackTrace();
			ReplyUtil.replyErrorJson(response, 300, "error", e);
		}
	}
	/** 递归获取指定目录下所有文件夹列表
	 * @param request
	 * @param response
	 * @param relativePath 相对路径
	 */
	@RequestMapping(value = "/list/allDirectories/{relativePath}")
	public void ide_getResourceListAllDirs(HttpServletRequest request, HttpServletResponse response,
			@PathVariable("relativePath") String relativePath) {
		
		try {
			// Only directories are listed here; the root form below passes null as the path.
			fs.ide_findDirsRecrusively(request, response,relativePath);
		} catch (Exception e) {
			e.printStackTrace();
			ReplyUtil.replyErrorJson(response, 300, "error", e);
		}
	}
	@RequestMapping(value = "/list/allDirectories")
	public void ide_getResourceListAllDirs_root(HttpServletRequest request, HttpServletResponse response
			) {
		
		try {
			fs.ide_findDirsRecrusively(request, response,null);
		} catch (Exception e) {
			e.printStackTrace();
			ReplyUtil.replyErrorJson(response, 300, "error", e);
		}
	}
}
