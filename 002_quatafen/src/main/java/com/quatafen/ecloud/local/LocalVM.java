/*
 * Drives a QVM on this machine through the VM interface. startup only waits for the process to
 * answer. shutdown kills the process whose id is in the pid file, then waits for it to stop. Both
 * depend on getStatus, where 2 counts as stopped, and waitStatus polls it once a second.
 */
package com.quatafen.ecloud.local;

import com.quatafen.ecloud.alloc.QVA;
import com.quatafen.ecloud.alloc.VM;
import com.quatafen.ecloud.resources.EcloudMessage;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * 本机上的QVM：实例id是它的启动目录(start.home，相对路径在QVA的home下)，IP来自vmsConfig.xml。
 * 本机不能像云平台那样开机：启动时等它应答；关机时结束它在启动目录下的pid文件(qvm/start_qvm_in_pid.pid)
 * 所记的进程，并等它不再应答
 */
public class LocalVM extends VM {
	private static final int WAITS = 10; // 等待状态变化的次数，每次1秒

	@Override
	public String getPublicIP() throws Exception {
		return publicIP;
	}

	@Override
	public String getPrivateIP() throws Exception {
		return privateIP;
	}

	/**
	 * QVM的启动目录
	 */
	public File getStartHome() {
		// An absolute instanceId is used as is; a relative one such as qvm1 resolves to qvm1 under
		// the QVA home.
		File f = new File(instanceId);
		if (!f.isAbsolute()) {
			f = new File(QVA.getHome(), instanceId);
		}
		return f;
	}

	@Override
	public String startup() throws Exception {
		if (!waitStatus(false)) {
			throw new Exception(EcloudMessage.get().getMessage("qvm.accessFail"));
		}
		// The access time is updated only after the wait has succeeded.
		setLastAccessTime(System.currentTimeMillis());
		return "ok";
	}

	@Override
	public String shutdown() throws Exception {
		// An already stopped VM skips the pid file, so that file is never read for it.
		if (getStatus() != 2) {
			File pidFile = new File(getStartHome(), "qvm/start_qvm_in_pid.pid");
			String pid = new String(Files.readAllBytes(pidFile.toPath()), StandardCharsets.UTF_8).trim();
			// If no process has that pid, nothing is destroyed and the wait below decides the
			// result.
			ProcessHandle.of(Long.parseLong(pid)).ifPresent(ProcessHandle::destroy);
			if (!waitStatus(true)) {
				throw new Exception("The VM stop failed");
			}
		}
		return "ok";
	}

	/**
	 * 等到QVM停止(stopped为true)或可以访问，最多约10秒
	 */
	private boolean waitStatus(boolean stopped) {
		for (int i = 0; i < WAITS; i++) {
			if ((getStatus() == 2) == stopped) {
				return true;
			}
			try {
				// A failed or interrupted sleep is ignored, so the loop still makes all its
				// checks.
				Thread.sleep(1000);
			} catch (Throwable t) {
			}
		}
		return false;
	}
}
