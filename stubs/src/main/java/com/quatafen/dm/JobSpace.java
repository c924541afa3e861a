// Stand-in for the host engine (not rebuilt): only the members that the built files call.
package com.quatafen.dm;

import java.util.ArrayList;

/**
 * A named space of parameters and resources shared by the jobs of one session.
 */
public class JobSpace {
	private String id;
	private ParamList paramList = new ParamList();
	private ArrayList<IResource> resources = new ArrayList<IResource>();

	public JobSpace(String id) {
		this.id = id;
	}

	public String getID() {
		return id;
	}

	public ParamList getParamList() {
		return paramList;
	}

	public synchronized void addResource(IResource resource) {
		if (!resources.contains(resource)) {
			resources.add(resource);
		}
	}

	/** closes and forgets the resources */
	public synchronized void closeResource() {
		for (int i = resources.size() - 1; i >= 0; i--) {
			try {
				resources.get(i).close();
			} catch (Exception e) {
			}
		}
		resources.clear();
	}

	/** closes the resources and clears the parameters */
	public void close() {
		closeResource();
		synchronized (this) {
			paramList = new ParamList();
		}
	}
}
