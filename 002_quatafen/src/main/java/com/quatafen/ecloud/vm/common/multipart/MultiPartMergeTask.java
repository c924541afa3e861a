/*
 * Runs in the background for one upload, waiting until every chunk has arrived and then joining
 * them in part order into absFilePath. After the join it deletes the chunk files, can extract the
 * result as a zip, and clears the part record. Its parts map is the same object as the monitor's
 * map for this key, so chunks stored by partCreater count toward the size check. askAll reads
 * step, error and fin while run is in progress, and other threads can set error or interrupted to
 * end the wait.
 */
package com.quatafen.ecloud.vm.common.multipart;

import com.quatafen.common.Logger;
import com.quatafen.ecloud.vm.config.Consts;
import com.quatafen.ecloud.vm.util.FileUtils;
import com.quatafen.ecloud.vm.util.ServerMessageUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.NoSuchFileException;
import java.util.Enumeration;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;

public class MultiPartMergeTask implements Runnable{
	public String hash;
	public String path_file;
	public int count;
	/**
	 * Keyed by chunk number; the merge reads keys 0 to count-1, so a missing key there makes
	 * parts.get return null.
	 */
	public Map<Integer, Part> parts;
	public boolean interrupted;
	public String absFilePath;
	protected Throwable error;
	protected boolean fin;
	protected boolean needUnzip=false;
	protected boolean continue_task=false;
	/**
	 * Human-readable progress text, replaced at each phase of run.
	 */
	public String step=ServerMessageUtil.get().getMessage("server.multipart.wait");
	/**
	 * count is unboxed here, so a null total throws NullPointerException.
	 */
	public MultiPartMergeTask(String hash,String path_file,Integer count){
		super();
		this.hash=hash;
		this.path_file=path_file;
		this.count=count;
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
		this.absFilePath = absFilePath;
	}
	
	public String getStep() {
		return step;
	}
	
	@Override
	public void run(){
		// wait until all parts arrived, an error occurred or the task was interrupted
		while(true){
			// Polls every 10 seconds. Repeated chunk numbers overwrite the same key, so the size
			// reaches count only when count distinct numbers have arrived.
			if(this.error!=null || this.interrupted==true || parts.size()==count){
				break;
			}
			try {
				Thread.sleep(10000);
				step=ServerMessageUtil.get().getMessage("server.multipart.process",
						Integer.valueOf(parts.size()), Integer.valueOf(count));
				// Refreshed from the monitor each round, so a chunk failure recorded by addError
				// ends the wait.
				error=MultiPartUploadMonitor.getError(path_file);
				Logger.info("running task "+path_file+" "+absFilePath+" "+parts.size()+"/"+count);
			} catch (InterruptedException e) {
				e.printStackTrace();
				error=e;
			}
		}
		// On error nothing is merged, and the chunk files and registry entries are left in place.
		if(error!=null){
			return;
		}
		if(interrupted){
			Logger.info("file upload interrupted");
			MultiPartUploadMonitor.remove(path_file);
			return;
		}
		Logger.info("file upload finish :"+path_file);
		FileOutputStream fos=null;
		FileInputStream fis=null;
		File file=new File(absFilePath);
		// mkdir creates a single level, so a deeper missing parent makes the FileOutputStream
		// fail.
		if(!file.getParentFile().exists()){
			file.getParentFile().mkdir();
		}
		try {
			// When extraction is wanted and the target is not a ".zip" name or is a directory, the
			// joined archive goes to a sibling, e.g. "/data/app" becomes "/data/app.zip".
			if(needUnzip && ( !absFilePath.endsWith(".zip")|| file.isDirectory() )){
				file=new File(absFilePath+".zip");
			}
			fos=new FileOutputStream(file);
			for(int i=0;i<count;i++){
				step=ServerMessageUtil.get().getMessage("server.multipart.merge")+(i+1)+"/"+count;
				Part part=parts.get(i);
				String partFilePath=part.getPartFilePath();
				fis = new FileInputStream(partFilePath);
				int read=0;
				byte[] bs=new byte[1048576];
				while ((read = fis.read(bs)) != -1) {
					fos.write(bs, 0, read);
				}
				fos.flush();
				fis.close();
			}
			Logger.info("merged file "+path_file);
			Logger.info("task delete parts---"+path_file);
			
			// Chunks are deleted only after the whole join succeeded; a failed delete is printed
			// and skipped.
			for (int i = 0; i < count; i++) {
				Part part=parts.get(i);
				String partFilePath=part.getPartFilePath();
				try {
					FileUtils.nioFileDelete(partFilePath);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(needUnzip){
				ZipFile zf = new ZipFile(file);
				InputStream in = null;
				FileOutputStream out = null;
				File tgt=null;
				String baseDir=file.getParentFile().getCanonicalPath()+File.separator;
				Enumeration<? extends ZipEntry> entries = zf.entries();
				while(entries.hasMoreElements()){
					ZipEntry entry = entries.nextElement();
					// Backslashes become slashes, so entry names written with Windows separators
					// create subdirectories.
					tgt = new File(file.getParentFile(), entry.getName().replaceAll("\\\\", "/"));
					// skip entries that would land outside the target directory
					if(!tgt.getCanonicalPath().startsWith(baseDir)){
						continue;
					}
					if(entry.isDirectory()){
						tgt.mkdirs();
						continue;
					}
					File parentFile=tgt.getParentFile();
					if(!parentFile.exists()){
						parentFile.mkdirs();
					}
					try{
						out = new FileOutputStream(tgt);
						in = zf.getInputStream(entry);
						IOUtils.copy(in, out);
					}finally{
						IOUtils.closeQuietly(in);
						IOUtils.closeQuietly(out);
					}
				}
				IOUtils.closeQuietly(zf);
			}
			// PartRecordManager is looked up from the bean factory held by Consts.
			PartRecordManager prm=Consts.instance().beanFactory.getBean(PartRecordManager.class);
			try{
				// NoSuchFileException means there was no record left to remove, so it is ignored.
				prm.removeRecord(path_file);
			}catch(NoSuchFileException e){
				
			} catch (IOException e) {
				e.printStackTrace();
			}
			// fin is set only after joining, chunk cleanup and any extraction all completed.
			fin=true;
			step=ServerMessageUtil.get().getMessage("server.multipart.fin");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			error=e;
		} catch (IOException e) {
			e.printStackTrace();
			error=e;
		}finally{
			try {
				if(fos!=null){
					fos.close();
				}
				// With extraction on, the joined archive is deleted in every outcome, including
				// when it was written to absFilePath itself.
				if(needUnzip){
					file.delete();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	public Throwable getError(){
		return this.error;
	}
	public void setError(Throwable e){
		this.error=e;
	}
	public boolean isFin(){
		return this.fin;
	}
	public boolean isNeedUnzip() {
		return needUnzip;
	}
	public void setNeedUnzip(boolean needUnzip) {
		this.needUnzip = needUnzip;
	}
	/**
	 * startTask reads this to keep an already registered task instead of replacing it.
	 */
	public boolean isContinue(){
		return this.continue_task;
	}
	public void setIsContinue(boolean t){
		this.continue_task=t;
	}
}
