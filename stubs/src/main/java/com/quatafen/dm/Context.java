// Stand-in for the host engine (not rebuilt): only the members that the built files call.
package com.quatafen.dm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.quatafen.common.DBSession;

/**
 * The computing context: parameters, job space, database sessions, resources.
 */
public class Context {
	private ParamList paramList;
	private JobSpace jobSpace;
	private ComputeStack computeStack = new ComputeStack();
	private Map<String, DBSession> dbSessions = new HashMap<String, DBSession>();
	private ArrayList<IResource> resources = new ArrayList<IResource>();

	public Context() {
	}

	public ParamList getParamList() {
		if (paramList == null) {
			paramList = new ParamList();
		}
		return paramList;
	}

	public void setParamList(ParamList paramList) {
		this.paramList = paramList;
	}

	/** sets the value of the parameter, adding it when missing */
	public void setParamValue(String name, Object value) {
		ParamList pl = getParamList();
		Param p = pl.get(name);
		if (p == null) {
			pl.add(new Param(name, value));
		} else {
			p.setValue(value);
		}
	}

	public JobSpace getJobSpace() {
		return jobSpace;
	}

	/** the resources added so far move to the job space */
	public synchronized void setJobSpace(JobSpace jobSpace) {
		this.jobSpace = jobSpace;
		if (jobSpace != null) {
			for (IResource r : resources) {
				jobSpace.addResource(r);
			}
			resources.clear();
		}
	}

	public ComputeStack getComputeStack() {
		return computeStack;
	}

	public void setDBSession(String name, DBSession session) {
		dbSessions.put(name, session);
	}

	public Map<String, DBSession> getDBSessionMap() {
		return dbSessions;
	}

	/** the job space closes the resource when it closes (the context keeps it when it has none) */
	public synchronized void addResource(IResource resource) {
		if (jobSpace != null) {
			jobSpace.addResource(resource);
		} else if (!resources.contains(resource)) {
			resources.add(resource);
		}
	}
}
