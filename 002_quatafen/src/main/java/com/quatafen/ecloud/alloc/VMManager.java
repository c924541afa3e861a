/*
 * Keeps the list of managed VMs in memory and persists it as an XML file in the QVA home
 * directory. The subclass fills the list in read(), which the constructor calls, and supplies VM
 * objects through newVM(). Lookups go by index or by instance id, and adds reject a duplicate of
 * either before the whole file is rewritten by saveConfig(). getIdleVM and getUsedVM choose VMs
 * for a user from each VM's history of users and use times.
 */
package com.quatafen.ecloud.alloc;

import com.quatafen.ecloud.resources.EcloudMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * VM Manager, used for vm's CRUD and keeping the vm list in the config file
 *
 */
public abstract class VMManager {
	/**
	 * Shared by the subclass's read() and by saveConfig(), so both work on the same file.
	 */
	protected File configFile = new File(QVA.getHome(), "vmsConfig.xml");

	/**
	 * The subclass's read() assigns this list. Its order is the order saveConfig() writes back and
	 * the order the scans below prefer.
	 */
	protected List<VM> vms;

	protected VMManager() {
		// Because read() runs inside this constructor, it finishes before the body of any subclass
		// constructor runs.
		read();
	}

	public List<VM> getAll() {
		return vms;
	}
	
	/**
	 * Linear scan that returns the first VM with this index, or null when there is none.
	 */
	public VM getVM(int index) {
		for (int i = 0; i < vms.size(); i++) {
			VM vm = vms.get(i);
			if (vm.getIndex() == index)
				return vm;
		}
		return null;
	}
	
	public VM getVMById(String id) {
		for (int i = 0; i < vms.size(); i++) {
			VM vm = vms.get(i);
			if (vm.getInstanceId().equals(id))
				return vm;
		}
		return null;
	}
	
	/**
	 * Returns one more than the highest index in use, and 1 for an empty list. For indexes 2 and 5
	 * the result is 6, so gaps are never reused.
	 */
	public int nextVmIndex() {
		int id = 0;
		for (int i = 0; i < vms.size(); i++) {
			VM vm = vms.get(i);
			if(vm.getIndex() > id)
				id = vm.getIndex();
		}
		return id + 1;
	}
	
	public void add(VM vm) throws Exception {
		addInternal(vm, true);
	}
	
	/**
	 * Both checks run before the add, so a rejected VM leaves the list unchanged. Passing false
	 * for needSave lets the batch add write the file only once.
	 */
	private void addInternal(VM vm, boolean needSave) throws Exception {
		if (getVM(vm.getIndex()) != null) {
			throw new Exception(EcloudMessage.get().getMessage("vm.indexUsed", vm.getIndex()));
		}
		if (getVMById(vm.getInstanceId()) != null) {
			throw new Exception(EcloudMessage.get().getMessage("vm.idUsed", vm.getInstanceId()));
		}		
		vms.add(vm);
		if(needSave)
			saveConfig();
	}
	
	/**
	 * If a VM in the batch is rejected, the exception skips saveConfig(). The VMs added before it
	 * stay in memory but are not written to the file.
	 */
	public void add(List<VM> vmlist) throws Exception {
		if(vmlist == null)
			return;
		
		for (int i = 0; i < vmlist.size(); i++) {
			VM vm = vmlist.get(i);
			addInternal(vm, false);
		}
		saveConfig();
	}
	
	public VM getIdleVM(int userId) {
		long time = 0;
		VM lookupVM = null;
		
		//Prefer the accepting QVM this user used most recently
		for (int i = 0; i < vms.size(); i++) {
			VM vm = vms.get(i);
			// The first pass calls accept with false and the second pass with true.
			if(vm.accept(userId, false)) {
				List<HistoryUser> hus = vm.getHistoryUser();
				for(int k=0; k<hus.size(); k++) {
					HistoryUser hu = hus.get(k);
					if(hu.userId == userId) {
						// Because the comparison is strict and time starts at 0, equal use times
						// keep the earlier VM, and an entry with useTime 0 never wins.
						if(hu.useTime > time) {
							lookupVM = vm;
							time = hu.useTime;
						}
						// Only the first history entry for this user is considered on each VM.
						break;
					}
				}
			}
		}
		if(lookupVM !=null)
			return lookupVM;
		
		//If there are no available QVMs for this user, try to find the first 
		//available QVM for him/her including stopped again
		for (int i = 0; i < vms.size(); i++) {
			VM vm = vms.get(i);
			if(vm.accept(userId, true)) {
				return vm;
			}
		}
		return null;
	}
	
	/**
	 * Return a QVM list order by last used QVM of this user
	 */
	public List<VM> getUsedVM(int userId) {
		// Builds the result by insertion sort on the user's use time, newest first, and leaves out
		// VMs with time 0. For times 100, 300 and 200 the order is 300, 200, 100. A VM whose time
		// equals one already in the list goes after it.
		List<VM> list = new ArrayList<VM>();
		VM lookupVM = null;
		for (int i = 0; i < vms.size(); i++) {
			VM vm = vms.get(i);
			long time = vm.getUserUsetime(userId);
			if(time != 0) {
				boolean added = false;
				for(int k=0; k<list.size(); k++) {
					if(time > list.get(k).getUserUsetime(userId)) {
						list.add(k, vm);
						added = true;
						break;
					}
				}
				if(!added)
					list.add(vm);
			}
		}
		return list;
	}
	
	public VM getAIdleVM() {
		for (int i = 0; i < vms.size(); i++) {
			VM vm = vms.get(i);
			//status 0: idle
			if(vm.getStatus() == 0)
				return vm;
		}
		return null;
	}
	
	public abstract VM newVM();
	
	/**
	 * The argument is only used to check that its index is known. The method saves the whole
	 * current list.
	 */
	public void modifyVM(VM vm) throws Exception{
		if (getVM(vm.getIndex()) == null)
			return;
		saveConfig();
	}
	
	public void deleteVM(int vmIndex) throws Exception{		
		// Walks backwards so that removing element i does not shift elements that are still
		// unvisited. The file is rewritten after each matching removal.
		for (int i = vms.size() - 1; i >= 0; i--) {
			VM vm = vms.get(i);
			if(vm.getIndex() == vmIndex) {
				vms.remove(i);
				saveConfig();
			}
		}
	}
	
	public String listVmsJson() throws Exception {
		StringBuffer s = new StringBuffer("[");
		for (int i = 0; i < vms.size(); i++) {
			VM vm = vms.get(i);
			if(i > 0)
				s.append(",");
          
			// Every field is written as a JSON string, including index and status. For EC2 VMs
			// that are not stopped, the IP getters may query the cloud.
			s.append("{\"index\":\""+vm.getIndex()+"\",\"vmid\":\""+
						vm.getInstanceId()+"\",\"pubip\":\""+vm.getPublicIP()+
						"\",\"priip\":\""+vm.getPrivateIP()+
						"\",\"status\":\""+vm.getStatus()+"\"}");
		}
		s.append("]");
		return s.toString();
	}
	
	protected abstract void read();
	
	/**
	 * Writes index, id, both IPs and the user history for each VM; status and last access time are
	 * not stored. The history is written as "userId,useTime" pairs joined by ';', which is the
	 * format EC2VMManager.read() parses.
	 */
	private synchronized void saveConfig() throws Exception {
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<vms>\n");
		
		for (int i = 0; i < vms.size(); i++) {
			VM vm = vms.get(i);
			
			StringBuffer users = new StringBuffer();
			List<HistoryUser> al = vm.getHistoryUser();
			for(int k=0; k<al.size(); k++) {
				if(users.length() > 0)
					users.append(";");
				HistoryUser hu = al.get(k);
				users.append(hu.userId + "," + hu.useTime);
			}
			sb.append("\t<vm index=\""+vm.getIndex()+
					   "\" id=\""+vm.getInstanceId()+
					   "\" pubip=\""+vm.getPublicIP()+
					   "\" priip=\""+vm.getPrivateIP()+
					   "\" users=\""+users.toString()+
					   "\"></vm>\n");
		}
		sb.append("</vms>");
		PrintWriter pw = null;
		try{
			// Each call overwrites the whole file.
			pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(
					configFile), "UTF-8"));
			pw.println(sb.toString());
			pw.flush();
		} finally {
			try {
				pw.close();
			} catch (Throwable th) {}
		}
	}
	
	public abstract String getDisplayProps();
	
	public abstract void close();
}
