/*
 * Exposes web endpoints under /file that browse, download, delete and upload files in numbered
 * areas, each mapped to a root directory by FileService.getAreaRoot. Most handlers only forward to
 * FileService and turn any exception into a ResultJson error string, so the page gets JSON back
 * instead of an error page. Large uploads span several calls: parts arrive through
 * bigFilePartUpload, bigFileSubmitMd5 builds a merge task and hands it to the static
 * MultiPartUploadMonitor, and queryMultipartUploadStat polls the progress. The monitor and
 * PartRecordManager keep per-upload state keyed by path_file, which continueList and
 * continueUploadPrepare read to resume an interrupted upload.
 */
package com.quatafen.ecloud.vm.common;

import com.quatafen.common.Logger;
import com.quatafen.ecloud.vm.common.multipart.MultiPartFileUpload;
import com.quatafen.ecloud.vm.common.multipart.MultiPartMergeTask;
import com.quatafen.ecloud.vm.common.multipart.MultiPartUploadMonitor;
import com.quatafen.ecloud.vm.common.multipart.PartRecordManager;
import com.quatafen.ecloud.vm.common.multipart.TaskFactory;
import com.quatafen.ecloud.vm.common.multipart.VarifyService;
import com.quatafen.ecloud.vm.config.AutoConfig;
import com.quatafen.ecloud.vm.util.ResultJson;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping(value="/file")
/** 文件操作模块，仅在开发模式下启用
 */
@ConditionalOnProperty(prefix = "cloud", name = "devmode", havingValue = "true")
public class FileController {

  /**
   * fs does the file work for every handler; bfu, varify and prm serve the multipart upload
   * endpoints; server supplies the library directories used by listlib.
   */
  @Autowired FileService fs;
	@Autowired MultiPartFileUpload bfu;
	@Autowired AutoConfig server;
	@Autowired VarifyService varify;
	@Autowired PartRecordManager prm; 
	
 /**
   * 根据文件区域号打开文件管理器
   * @return
   */
  @RequestMapping(value="/filefolder/{area}")
  public ModelAndView filefolder(HttpServletRequest request,@PathVariable("area")byte area){
      // Renders the "files" view; the page receives the area number and an area name that is
      // "files" whatever the area is.
      ModelAndView mv = new ModelAndView("files");
      mv.addObject("area",area);
      String areaName = null;
        areaName = "files";
      mv.addObject("areaName",areaName);
      return mv;
  }  

	/** 获得指定区域的文件，包括子目录及文件
	* @param request
	* @param area byte型，区域号
	* @param vm
	* @return json形式的文件列表
	*/
	@ResponseBody
	@RequestMapping(value = "/getWebFolder", produces = "application/json;charset=UTF-8")
	public String getWebFolder(HttpServletRequest request, byte area, boolean vm) {
		// The area number only picks the root directory; the listing and its JSON text both come
		// from fs.
		String mainPath = FileService.getAreaRoot(area);
		String result = null;
		try {
			result = fs.web_getWebFolder(request, mainPath, area, vm);
		} catch (UndeclaredThrowableException e){
			// This catch must come before the one for Exception because it is a subclass; it
			// reports the wrapped cause's message, since the wrapper's own message may be null.
			return ResultJson.createErrorJson(e.getCause().getMessage());
		}catch (Exception e) {
			e.printStackTrace();
			return ResultJson.createErrorJson(e.getMessage());
		}
		return result;
	}
	
	/** 获得库目录中的文件
	* @param request
	* @param area byte型，7为扩展库，8为esProc库，6为驱动库，其它值返回null
	* @param vm 未使用
	* @return json形式的文件列表
	*/
	@ResponseBody
	@RequestMapping(value = "/listlib", produces = "application/json;charset=UTF-8")
	public String listlib(HttpServletRequest request, byte area, boolean vm) {
		String result = null;
		try {
			// Library areas take their directory from AutoConfig rather than from getAreaRoot, and
			// each is listed with vm forced to false.
			if(area==7) result = fs.web_getWebFolder(request, server.getExtlibsPath(), area, false);
			else if(area==8) result = fs.web_getWebFolder(request, server.getRalbetixLib(), area, false);
			else if(area==6) result = fs.web_getWebFolder(request, server.getDriverLib(), area, false);
			
		} catch (UndeclaredThrowableException e){
			return ResultJson.createErrorJson(e.getCause().getMessage());
		}catch (Exception e) {
			e.printStackTrace();
			return ResultJson.createErrorJson(e.getMessage());
		}
		return result;
	}

/**
   * 获取splx或dfx文件入参列表
   * @param file 文件
   */
	@ResponseBody
	@RequestMapping(value = "/getSPLFileParamList/{file}", produces = "application/json;charset=UTF-8")
	public String getSPLFileParamList(HttpServletRequest request, @PathVariable("file") String file){
		JSONArray result = null;
		try {
			// fs returns the parameters as a JSONArray, which is serialized only on the success
			// path.
			result = fs.getSPLFileParamList(file);
		} catch (UndeclaredThrowableException e){
			return ResultJson.createErrorJson(e.getCause().getMessage());
		}catch (Exception e) {
			e.printStackTrace();
			return ResultJson.createErrorJson(e.getMessage());
		}
		return result.toString();
	}
	/** 新建文件夹
	* @param request
	* @param path 相对area所指向目录的相对路径
	* @param area byte型，区域号
	* @return resultJson
	*/
	public String createFolder(HttpServletRequest request, String path, byte area) {
		// The area root and the relative path are passed to fs separately, and fs creates the
		// folder.
		String mainPath = FileService.getAreaRoot(area);
		try {
			fs.web_newFolder(request, mainPath, path);
		} catch (UndeclaredThrowableException e){
			return ResultJson.createErrorJson(e.getCause().getMessage());
		}catch (Exception e) {
			e.printStackTrace();
			return ResultJson.createErrorJson(e.getMessage());
		}
		return ResultJson.ok();
	}
	/** 检查当前机器空间，目前总是返回ok
	* @param request
	* @param response
	* @param inputSize 传入文件的总大小
	* @return json
	*/
	@ResponseBody
	@RequestMapping(value = "/checkSpace/{inputSize}", produces = "application/json;charset=UTF-8")
	public String checkSpace(HttpServletRequest request, HttpServletResponse response,@PathVariable("inputSize") long inputSize) {
		return ResultJson.ok();
	}
	/** 手动杀死上传任务，并删除其分块记录
	* @param request
	* @param response
	* @param key 上传任务的键
	* @return json
	*/
	public String manuDeleteTask(HttpServletRequest request, HttpServletResponse response,String key) {
		// The running task is killed before its part records are removed; if removal then fails,
		// the error is returned but the kill has already taken effect.
		MultiPartUploadMonitor.kill(key);
		try {
			prm.removeRecord(key);
		} catch (IOException e) {
			e.printStackTrace();
			return ResultJson.createErrorJson(e.getMessage());
		}
		return ResultJson.ok();
	}
	/** 上传文件分块。
	* @param path_file 用户输入文件路径
	* @return json
	*/
	@ResponseBody
	@RequestMapping(value = "/bigFilePartUpload", produces = "application/json;charset=UTF-8")
	public String web_bigPartUpload(HttpServletRequest request, HttpServletResponse response,int part,String hash,
			String type,String path_file,String oldFileName,int total,MultipartFile file) {
		// 分块文件名：原文件名中的"."替换为"__"，再加上"__part"和分块号
		String fileName = oldFileName.replaceAll("\\.", "__")+"__part"+part;
		try {
			bfu.web_uploadPartFile(request, file, path_file, fileName, part,hash ,type, total);
		} catch (Exception e1) {
			// The failure is recorded in the static monitor under path_file as well as returned to
			// the page.
			MultiPartUploadMonitor.addError(path_file, e1);
			return ResultJson.createErrorJson(e1.getMessage());
		}
		ResultJson createOkJson = ResultJson.createOkJson(hash);//返回hash以便页面判断是否上传成功
		return createOkJson.toJsonString();
	}
	

	/** 查询当前上传任务的状态，已完成的任务从监控中移除
	* @return String json 状态数组 
	*/
	@ResponseBody
	@RequestMapping(value = "/queryMultipartUploadStat", produces = "application/json;charset=UTF-8")
	public String web_queryMultipartUploadStat(HttpServletRequest request, HttpServletResponse response) throws JSONException {
		// askAll is read before any removal, so finished uploads still appear in this reply with
		// status "fin" and are only then dropped from the monitor by their "file" value.
		JSONArray askAll = bfu.askAll();
		for(int i = 0;i<askAll.length();i++){
			JSONObject object = askAll.getJSONObject(i);
			// get throws JSONException when an entry has no status, which this method passes on to
			// Spring.
			if(object.get("status").equals("fin")){
				MultiPartUploadMonitor.remove(object.getString("file"));
			}
		}
		return askAll.toString();
	}

	/** 结束大文件上传
	* @param key 上传任务的键
	* @return
	*/
	@ResponseBody
	@RequestMapping(value = "/endupload", produces = "application/json;charset=UTF-8")
	public String web_enduploadBig(HttpServletRequest request,HttpServletResponse response,String key	) {
		
		try {
			// Any failure in ending the upload comes back as an error string, without a printed
			// stack trace.
			bfu.enduploadBig(key);
		} catch (Exception e) {
			return ResultJson.createErrorJson(e.getMessage());
		}
		return  ResultJson.ok();
	}
	/** 上传大文件时提交完整md5，建立合并任务并启动
	* @param request
	* @param response
	* @param fullmd5 完整md5
	* @param path_file 输入文件名路径
	* @param count 分块数目
	* @param area 区域号
	* @param totalLength 文件总长度
	* @param continue_ 是否为续传
	* @return
	*/
	@ResponseBody
	@RequestMapping(value = {"/bigFileSubmitMd5"}, produces = "application/json;charset=UTF-8")
	public String bigFileSubmitMd5(HttpServletRequest request, HttpServletResponse response, String fullmd5, String path_file,int count,byte area,long totalLength,boolean continue_) {
		// A leading slash is removed so the path appends directly onto the area root, e.g.
		// "/docs/a.csv" becomes "docs/a.csv".
		String tf = path_file;
		if(tf.startsWith("/")) tf = tf.substring(1);
		String areaRoot = FileService.getAreaRoot(area);
		try {
			// The destination is checked with canonical paths before any task exists, so a
			// path_file such as "../x" that resolves outside the area root is refused.
			if (!isInsideRoot(areaRoot, areaRoot + tf)) {
				return ResultJson.createErrorJson("Invalid file path: " + path_file);
			}
		} catch (IOException e) {
			e.printStackTrace();
			return ResultJson.createErrorJson(e.getMessage());
		}
		MultiPartMergeTask  task = null;
		try {
			// The merge task gets the original path_file as its name and the joined absolute path
			// as its destination, together with fullmd5 and the part count.
			task = TaskFactory.createTask(0,fullmd5,path_file,count,FileService.getAreaRoot(area)+tf);
		} catch (Exception e1) {
			e1.printStackTrace();
			return ResultJson.createErrorJson(e1.getMessage());
		}
		try {
			// The part record is keyed by path_file and tied to the task's absolute path; if init
			// fails the error is only printed and the task is still started.
			prm.init(path_file, totalLength, task.getAbsFilePath());
		} catch (Exception e) {
			e.printStackTrace();
		}
        // The resume flag is set before startTask hands the task to the monitor.
        if(continue_) {
			task.setIsContinue(true);
		}
		MultiPartUploadMonitor.startTask(task);
		return ResultJson.ok();
	}
	/**
	 * Checks which of the count parts of path_file already exist under the area root before a
	 * resumed upload, returning varify's JSON array directly.
	 */
	@ResponseBody
	@RequestMapping(value = "/continueUploadPrepare", produces = "application/json;charset=UTF-8")
  public String continueUploadPrepare(HttpServletRequest request, HttpServletResponse response,String path_file,int count,byte area) {
          try {
					Logger.info("continue varify");
	              JSONArray jsonArray = varify.varifyUploaded(path_file,  FileService.getAreaRoot(area), count);
	              return jsonArray.toString();
          } catch (Exception e) {
        	  	e.printStackTrace();
              return ResultJson.createErrorJson(e.getMessage());
          }
  }
  /**
   * Only the monitor entry is removed; unlike manuDeleteTask, the part records held by prm are
   * left in place.
   */
  @ResponseBody
	@RequestMapping(value = "/holdUpload", produces = "application/json;charset=UTF-8")
  public String holdUpload(HttpServletRequest request, HttpServletResponse response,String path_file) {
          try {
              MultiPartUploadMonitor.remove(path_file);
              return ResultJson.ok();
          } catch (Exception e) {
        	  	e.printStackTrace();
              return ResultJson.createErrorJson(e.getMessage());
          }
  }
  /**
   * Returns prm's list of recorded uploads as JSON, or an error string if reading it fails.
   */
  @ResponseBody
	@RequestMapping(value = "/continueList", produces = "application/json;charset=UTF-8")
  public String continueList(HttpServletRequest request, HttpServletResponse response) {
          try {
              JSONArray ja = prm.listAllUploadingFiles();
              return ja.toString();
          } catch (Exception e) {
        	  	e.printStackTrace();
              return ResultJson.createErrorJson(e.getMessage());
          }
  }
	/** 下载单个文件
	* @param filePath 输入路径文件名,相对于区域根目录
	* @param area 区域号
	* @param fileName 输出的名称
	* @return
	*/
  @ResponseBody
	@RequestMapping(value = "/download/{filePath}/{fileName}/{area}", produces = "application/json;charset=UTF-8")
	public String web_download(HttpServletRequest request, HttpServletResponse response,
			@PathVariable("filePath")String filePath,@PathVariable("fileName")String fileName,
			@PathVariable("area")byte area) {
		// absPath is the area root joined with filePath; isInsideRoot rejects it if it resolves
		// outside that root.
		String root = FileService.getAreaRoot(area);
		String absPath = root+filePath;
    try {
    	if (!isInsideRoot(root, absPath)) {
    		return ResultJson.createErrorJson("Invalid file path: " + filePath);
    	}
    	// fs writes the file into the response.
    	fs.web_downloadSingle(request, response, absPath, fileName);
    } catch (Exception e) {
    	return ResultJson.createErrorJson(e.getMessage());
      }
			return ResultJson.ok();
	}

  	/** 以目标路径path下载压缩包
  	* @param request
  	* @param response
  	* @param area
  	* @param path 指目标文件夹
  	* @return
  	*/
    @ResponseBody
  	@RequestMapping(value = "/downloadTargetPackage/{path}/{area}", produces = "application/json;charset=UTF-8")
  	public String web_downloadTarget(HttpServletRequest request, HttpServletResponse response,
        @PathVariable("path")String path,@PathVariable("area")byte area) {
  				String root = FileService.getAreaRoot(area);
          try {
        	  	// The area root and path go to fs separately; this variant packs the folder
        	  	// together with its subfolders.
        	  	fs.web_downloadRecrusively(request, response, root, path );
          } catch (Exception e) {
          	return ResultJson.createErrorJson(e.getMessage());
            }
  			return ResultJson.ok();
  	}
    /** 下载当前包，不包含子目录
    * @param request
    * @param response
    * @param path 路径
    * @param area
    * @return
    */
      @ResponseBody
  	@RequestMapping(value = "/downloadCurrentPackage/{path}/{area}", produces = "application/json;charset=UTF-8")
  	public String web_downloadCurrentPackage(HttpServletRequest request, HttpServletResponse response,
          @PathVariable("path")String path,@PathVariable("area")byte area) {
    	    String root = FileService.getAreaRoot(area);
          try {
        	  	fs.web_downloadPackage(request, response, root, path);
          } catch (Exception e) {
          	return ResultJson.createErrorJson(e.getMessage());
            }
  			return ResultJson.ok();
  	}
      
      /** 下载区域根目录包，不包含子目录
      * @param request
      * @param response
      * @param area
      * @return
      */
        @ResponseBody
    	@RequestMapping(value = "/downloadCurrentPackage/{area}", produces = "application/json;charset=UTF-8")
    	public String web_downloadRootPackage(HttpServletRequest request, HttpServletResponse response,
             @PathVariable("area")byte area) {
      	    String root = FileService.getAreaRoot(area);
            try {
          	  	// A null path asks fs to pack the area root itself; the same holds for the
          	  	// recursive root variant below.
          	  	fs.web_downloadPackage(request, response, root, null);
            } catch (Exception e) {
            	return ResultJson.createErrorJson(e.getMessage());
              }
    			return ResultJson.ok();
    	}
        
        @ResponseBody
    	@RequestMapping(value = "/downloadCurrentPackageAndSub/{path}/{area}", produces = "application/json;charset=UTF-8") 
    	public void web_downloadCurrentPackageAndSub(HttpServletRequest request, HttpServletResponse response,
            @PathVariable("path")String path,@PathVariable("area")byte area) {
      	    // This variant returns nothing, so on failure the error is only printed and the client
      	    // receives no JSON message.
      	    String root = FileService.getAreaRoot(area);
            try {
            		fs.web_downloadPackageRecrusively(request, response, root, path);
            } catch (Exception e) {
            		e.printStackTrace();
              }
    	}
        
        /**
         * Spring splits each comma-separated path segment into the folders and files lists, e.g.
         * "a,b" gives ["a","b"]; fs receives the area number itself rather than its root
         * directory.
         */
        @RequestMapping("/downloadChecked/{folders}/{files}/{area}")
        public void web_downloadChecked(HttpServletRequest request, HttpServletResponse response,
                @PathVariable("folders")List<String> folders,@PathVariable("files")List<String> files
                ,@PathVariable("area")byte area) {
        	  try {
             	fs.web_downloadThese(request, response, folders, files,area);
             } catch (Exception e) {
            	 e.printStackTrace();
               }
    	}
          /** 下载区域根目录包，包含子目录
        * @param request
        * @param response
        * @param area
        * @return
        */
          @ResponseBody
      	@RequestMapping(value = "/downloadCurrentPackageAndSub/{area}", produces = "application/json;charset=UTF-8")
      	public String web_downloadRootPackageAndSub(HttpServletRequest request, HttpServletResponse response,
               @PathVariable("area")byte area) {
        	    String root = FileService.getAreaRoot(area);
              try {
            	  	fs.web_downloadPackageRecrusively(request, response, root, null);
              } catch (Exception e) {
              	return ResultJson.createErrorJson(e.getMessage());
                }
      			return ResultJson.ok();
      	}
      /** 删除文件及文件夹
      * @param request
      * @param response
      * @param files 相对路径文件
      * @param folders 相对路径文件夹
      * @param area
      * @return
      */
      @ResponseBody
  	@RequestMapping(value = "/remove/{folders}/{files}/{area}")
  	public String web_remove(HttpServletRequest request, HttpServletResponse response,
        @PathVariable("files") ArrayList<String> files,@PathVariable("folders") ArrayList<String> folders,
        @PathVariable("area") byte area) {
      	// Binding is by variable name, so files and folders arrive correctly even though the URL
      	// lists folders first.
      	try {
      				fs.web_removeFile_singlemotion(request,files,folders,area);
  				} catch (Exception e) {
  					e.printStackTrace();
  					return ResultJson.createErrorJson(e.getMessage());
  				}
  		return ResultJson.ok();
  	}

	/**
	 * Both paths are made canonical, resolving ".", ".." and symbolic links, then compared by
	 * whole name elements: root "/data/a" contains "/data/a/x.txt" but not "/data/ab/x.txt". A
	 * null root becomes "", whose canonical form is the current working directory.
	 */
	private static boolean isInsideRoot(String root, String absPath) throws IOException {
		File base = new File(root == null ? "" : root).getCanonicalFile();
		File target = new File(absPath).getCanonicalFile();
		return target.toPath().startsWith(base.toPath());
	}
  	
}
