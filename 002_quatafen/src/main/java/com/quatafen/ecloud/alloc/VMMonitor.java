package com.quatafen.ecloud.alloc;

import com.quatafen.common.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Background loop that keeps at least the configured minimum of VMs alive (idle plus running).
 * Each interval it also stops idle VMs above that minimum that have gone unused past the maximum
 * idle time. Statuses other than 0, 1 and 2 are ignored.
 */
public class VMMonitor extends Thread {
	static private VMMonitor monitor=null;
	private boolean stopRequested = false;
	
	public static VMMonitor instance(){
		if(monitor==null)
			monitor = new VMMonitor();
		return monitor;
	}
	
	public void run() {
		while (!stopRequested) {
			try{
				//First, get QVMs statistics
				if(QVA.getVMManager() == null)
					return;
				
				List<VM> idles = new ArrayList<VM>();
				List<VM> runs = new ArrayList<VM>();
				List<VM> stopped = new ArrayList<VM>();
				List<VM> vms = QVA.getVMManager().getAll();
				for (int i = 0; i < vms.size(); i++) {
					VM vm = vms.get(i);
					int status = vm.getStatus();
					//status 2: stopped, 0: idle, 1: running
					if(status == 2)
						stopped.add(vm);
					else if(status == 0)
						idles.add(vm);
					else if(status == 1)
						runs.add(vm);
				}
				
				//See if there are enough alive QVMs
				int stopCount = stopped.size();
				int starts = 0;
				// Caps attempts at stopCount + 1, so VMs that fail and rotate to the end of the
				// list are not retried forever within one pass.
				while(stopped.size()!=0 && starts<=stopCount) {
					
					int alives = idles.size() + runs.size();
					if(alives < QVAConfig.getVMMinQvmNum() ) {
						//If the QVM number is less than the configured minimum,
						//try to start some QVM.
						//Get a new QVM from stopped list. 
						try {
							starts++;
							VM vm = stopped.get(0);
							vm.startup();
							stopped.remove(0);
							idles.add(vm);
						} catch(Throwable th) {
							Logger.error(th.getMessage(), th);
							//Move the failed QVM to the end of the stopped list.
							VM vm = stopped.get(0);
							stopped.remove(0);
							stopped.add(vm);
						}
					}else {
						break;
					}
				}
				
				//See which QVM can be stopped.
				for (int i = idles.size()-1; i >= 0; i--) {
					int alives = idles.size() + runs.size();
					if(alives <= QVAConfig.getVMMinQvmNum()) {
						break;
					}
					VM vm = idles.get(i);
					long t = System.currentTimeMillis();
					if(t - vm.getLastAccessTime() > QVAConfig.getVMMaxIdleTime()) {
						try {
							vm.shutdown();
							idles.remove(i);
							stopped.add(vm);
						} catch(Throwable th) {
							Logger.error(th.getMessage(), th);
						}
					}
				}
			} catch(Throwable th) {
				Logger.error(th.getMessage(), th);
			}
			
			// Interrupts are swallowed, so stopMe() takes effect only after the current sleep
			// ends.
			try {
				sleep(QVAConfig.getVMInterval());
			} catch (Throwable t) {
			}
		}
	}
	
	public void stopMe() {
		stopRequested = true;
	}
}
