/*
 * A Spring service for task control. It cancels or releases the thread QVM keeps for a task
 * sequence, telling QVS "cancel" with -3 or "returned" with 0, and then calls Consts.setReady().
 * It keeps a single lastTask.json record of the latest task state under the configured task record
 * path: record writes it, removeRecord deletes it, isRemainRecord checks whether it exists and
 * readObject parses it. It also builds SplTask objects and lists SplHistory rows as a JSON array.
 */
package com.quatafen.ecloud.vm.task;

import com.quatafen.common.Logger;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.Context;
import com.quatafen.dm.Record;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.ecloud.vm.QVM;
import com.quatafen.ecloud.vm.config.AutoConfig;
import com.quatafen.ecloud.vm.config.Consts;
import com.quatafen.ecloud.vm.task.item.AbstractTask;
import com.quatafen.ecloud.vm.task.item.SplTask;
import com.quatafen.ecloud.vm.util.FilePathUtil;
import com.quatafen.ecloud.vm.util.QvsUtil;
import com.quatafen.expression.Expression;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TaskService{
	
	@Autowired
	AutoConfig autoConfig;
	@Autowired
	FilePathUtil filePathUtil;
	
	String[] recordFields={"taskid","spl","params","cycle","hh1","mm1","ss1","hh2","mm2","ss2","st"};
	
	public void cancelTask(String token,String taskSeq) throws Exception{
		WrappedThreadInfo currentTaskThread = QVM.instance().getCurrentTaskThread(taskSeq);
		// Nothing happens when QVM has no thread for this sequence, or when that thread has
		// already finished.
		if(currentTaskThread==null||currentTaskThread.isFinished())
			return;
		// Throws before QVS is told anything when the thread QVM returns carries an id other than
		// taskSeq.
		if(!taskSeq.equals(currentTaskThread.getId())){
			throw new RuntimeException("TaskSeq not match, task "+ taskSeq +" could be ended.");
		}
		// QVS hears of the cancel before QVM cancels and deletes the thread and closes the JDBC
		// SPL task.
		QvsUtil.notifyQVS(token,currentTaskThread.getId(),"cancel",-3);
		QVM.instance().cancelCurrentTask(taskSeq);
		QVM.instance().deleteCurrentThread(taskSeq);
		QVM.instance().closeJDBCSplTask();
		Consts.instance().setReady();
	}
	
	public AbstractTask createSplTask(String sopt,String user,String token,String splS3Path,Sequence params,String opt,int cycle,int hh1,int mm1,int ss1,int hh2,int mm2,int ss2){
	
		// Builds the SplTask with all six time-window fields set to -1, copying the user, option,
		// params, file path, token and sopt from the arguments.
		SplTask tt = new SplTask();
		tt.setUserId(user);
		tt.setBetween(-1, -1, -1, -1, -1, -1);
		tt.setOption(opt);
		tt.setParams(params);
		tt.setSplFile(splS3Path);
		tt.setToken(token);
		tt.setSopt(sopt);
		return tt;
	
	}

	/**
	 * Stores one JSON object as the whole record. SyncExecMonitor uses this to save status "-2"
	 * for a timed-out SPLX task.
	 */
	public void record(String taskid,String taskInfo,String datetime,String status,String token) throws Exception{
		JSONObject jo = new JSONObject();
		jo.put("taskid", taskid);
		jo.put("taskInfo", taskInfo);
		jo.put("datetime", datetime);
		jo.put("status", status);
		jo.put("token", token); 
		writeRecord(jo);
	}
	
	public void removeRecord() throws IOException{
		File file = getRecordFile();
		if(file.exists())
			file.delete();
	}

	/**
	 * Creates the record directory when it is missing, so even isRemainRecord and removeRecord can
	 * create it.
	 */
	private File getRecordFile(){
		String taskRecordPath = autoConfig.getTaskRecordPath();
		File file = new File(taskRecordPath);
		if(!file.exists())
			file.mkdirs();
		file=new File(file,"lastTask.json");
		
		return file;
	}
	/**
	 * FileOutputStream opens without append, so each write replaces the previous record.
	 * JSONObject.toString gives a single line, which is why readObject only needs the first line.
	 */
	private void writeRecord(JSONObject jo) throws UnsupportedEncodingException, IOException{
		String jsonString = jo.toString();
		
		File file = getRecordFile();
		FileOutputStream fos = new FileOutputStream(file);
		fos.write(jsonString.getBytes("UTF-8"));
		if(fos!=null)
			try {
				fos.close();
			} catch (Exception e) {
			}
	}
	
	public void record(AbstractTask tt) throws Exception{
	}

	public JSONObject readObject() throws Exception{		
		File file = getRecordFile();
		FileReader fr = new FileReader(file);
		BufferedReader br = new BufferedReader(fr);
		String readLine = br.readLine();
		br.close();
		fr.close();
		JSONObject jo = new JSONObject(readLine);
		return jo;
	}
	
	public Table read() throws Exception{
		return null;
	}
	
	public void fin_remove(String id) throws Exception{
		Sequence s = getTaskItemRecordSequence(id);
		fin_remove(id,s);
		Logger.info("deleted task"+id);
	}
	
	public void fin_remove(String id,Sequence s) throws Exception{
	}

	public void init_load() throws Exception{
	}

	public String listRecord() throws Exception{
		read();
		JSONArray ja = new JSONArray();
		return ja.toString();
	}
	
	/**
	 * History table rows are numbered from 1. Each row becomes a JSON object holding every field
	 * named in h.fields plus an empty "icon", and any exception yields "[]".
	 */
	public String listHistory(){
		SplHistory h = new SplHistory();
		try {
			Table t = h.read();
			JSONArray ja = new JSONArray();
			for(int i = 1;i<=t.length();i++){
				JSONObject jo = new JSONObject();
				BaseRecord re = t.getRecord(i);
				for(int j = 0;j<h.fields.length;j++){
					jo.put(h.fields[j], re.getFieldValue(h.fields[j]));
				}
				jo.put("icon", "");
				ja.put(jo);
			}
			return ja.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return "[]";
		}
	}
	
	private Object getRecordItem(Sequence s) throws Exception{
		return null;
	}
	
	/**
	 * Takes element 1 of s as a Record and returns its cycle field cast to Integer.
	 */
	public Integer getTaskItemCycle(Sequence s) throws Exception{		
		
		Record  record = (Record) s.get(1);
		
		Integer cycle = (Integer) record.getFieldValue("cycle");		
		return cycle;
	}
	
	/**
	 * Builds the filter text as taskid==<id> and returns the selected rows as a Sequence, or null
	 * when select gives null.
	 */
	public Sequence getTaskItemRecordSequence(String id) throws Exception{
		Table read = read();
		Context ctx = new Context();
		
		Expression exp = new Expression("taskid=="+id+"");
		Object select = read.select(exp, "", ctx);
		if(select!=null){
			Sequence s = (Sequence)select;
			return s;
		}
		return null;
	}
	
	public boolean isRemainRecord(){
		File recordFile = getRecordFile();
		if(recordFile.exists())
			return true;
		return false;
	}
	
	/**
	 * Polls QVM once a second for the task's thread to finish. On the 30th sleep without it
	 * finishing, after about 30 seconds, it throws and none of the cleanup below runs; a thread
	 * that ends after 5 seconds passes after five polls.
	 */
	public void 	release(String token, String taskSeq){
		WrappedThreadInfo currentTaskThread = QVM.instance().getCurrentTaskThread(taskSeq);
		int count = 0;
		while(!(currentTaskThread==null||currentTaskThread.isFinished())){
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			count++;
			if(count==30){
				throw new RuntimeException("Release fail, task didnt end.");
			}
			currentTaskThread = QVM.instance().getCurrentTaskThread(taskSeq);
		}
		// This cleanup runs even when no thread was found for the sequence, but QVS is only
		// notified when one was.
		QVM.instance().finishCurrentThread(taskSeq);
		QVM.instance().deleteCurrentThread(taskSeq);
		QVM.instance().closeJDBCSplTask(taskSeq);
		if(currentTaskThread!=null)
			QvsUtil.notifyQVS(currentTaskThread.getToken(), currentTaskThread.getId(), "returned", 0);
		Consts.instance().setReady();
		
	}
	
	/**
	 * Accessors that expose the autoConfig and filePathUtil fields under the names server and fpu.
	 */
	public AutoConfig getServer() {
		return autoConfig;
	}
	public void setServer(AutoConfig server) {
		this.autoConfig = server;
	}
	public FilePathUtil getFpu() {
		return filePathUtil;
	}
	public void setFpu(FilePathUtil fpu) {
		this.filePathUtil = fpu;
	}
}
