/*
 * Keeps the registered Qva entries in a list that holds at most one entry per verify string,
 * behind a lazily created single instance.
 */
package com.quatafen.ecloud.server;

import java.util.ArrayList;

/**
 * QVA Management Class
 *
 */
public class QvaManager {
	
	/**
	 * Entries keep insertion order; getFirstVerify returns index 0.
	 */
	private ArrayList<Qva> qvas = new ArrayList<Qva>();

	private QvaManager() {
	}
	
	/**
	 * Get QVA management class
	 * @return
	 */
	public static QvaManager instance(){
		if(instance==null){
			instance=new QvaManager();
		}
		return instance;
	}
	
	private static QvaManager instance;
	
	/**
	 * Get an verification object
	 * @param verify
	 * @return Qva
	 */
	public Qva getQva(String verify){
		for(int i=0;i<qvas.size();i++){
			Qva qva = qvas.get(i);
			// Linear scan; returns null when no entry's verify matches.
			if(verify.equals(qva.getVerify())){
				return qva;
			}
		}
		return null;
	}
	
	/**
	 * Add a Qva
	 * @param qva
	 */
	public void addQva(Qva qva){
		for(int i=0;i<qvas.size();i++){
			Qva qva1 = qvas.get(i);
			// An entry with the same verify is replaced in place and keeps its position; otherwise
			// the new entry is appended.
			if(qva.getVerify().equals(qva1.getVerify())){
				qvas.set(i, qva);
				return;
			}
		}
		qvas.add(qva);
	}
	
	/**
	 * Get the first Qva
	 * @return Qva
	 */
	public Qva getFirstVerify(){
		// An empty list gives null, so no default store is set at startup.
		if(qvas.size()==0){
			return null;
		}
		return qvas.get(0);
	}
	
}
