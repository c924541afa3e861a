/*
 * Starts stopped VMs while waiting jobs per live VM exceed the configured packing ratio. VMs are
 * sorted by status, then stopped ones are started from the end of the list and counted as idle,
 * which lowers the ratio on each pass.
 */
package com.quatafen.ecloud.alloc;

import com.quatafen.common.Logger;

import java.util.ArrayList;
import java.util.List;

public class ConnectPackThread extends Thread {
	public void run() {
		try {
			List<VM> idles = new ArrayList<VM>();
			List<VM> runs = new ArrayList<VM>();
			List<VM> stopped = new ArrayList<VM>();
			List<VM> vms = QVA.getVMManager().getAll();
			for (int i = 0; i < vms.size(); i++) {
				VM vm = (VM) vms.get(i);
				int status = vm.getStatus();
				// 2 停止, 0 空闲, 1 运行
				if (status == 2) {
					stopped.add(vm);
				} else if (status == 0) {
					idles.add(vm);
				} else if (status == 1) {
					runs.add(vm);
				}
			}
			int waits = QVA.getWaits();

			int XHCS = stopped.size();

			for (int i = XHCS - 1; i >= 0; i--) {
				int alives = idles.size() + runs.size();
				// With 10 waits and 2 live VMs, 5 is above a ratio of 3, so one VM starts; 3.33
				// starts another; at 2.5 no more start. With no live VMs, any wait starts one.
				// With no waits and no live VMs, 0.0/0 is NaN and the test is false.
				if ((waits > 0 && alives == 0) || waits * 1.0 / alives > QVAConfig.getVMConnectPackingRatio()) {
					try {
						VM vm = stopped.get(i);
						vm.startup();
						stopped.remove(i);
						idles.add(vm);
					} catch (Throwable th) {
						Logger.error(th.getMessage(), th);
					}
				}
			}
		} catch (Throwable th) {

		}
	}
}
