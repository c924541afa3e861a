package com.quatafen.ecloud.mount;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import com.quatafen.ecloud.env.StoreJobsTestBase;
import com.quatafen.ecloud.env.StoreOption;

/**
 * The store jobs through the "mount" provider over a local folder (the mounted disk).
 */
public class MountStoreTest extends StoreJobsTestBase {
	private File root;

	@Test
	public void has() throws Exception {
		open(null);
		createBucket();
		sp.upload(so, tmp.newFile(SMALL), path(SMALL));
		assertTrue(sp.has(path(SMALL)));
		assertFalse(sp.has(path(MOVED)));
	}

	/** A second mounted folder, connected later, leaves the first store's objects in the first folder. */
	@Test
	public void secondFolderLeavesTheFirstInPlace() throws Exception {
		open(null);
		createBucket();
		new MountOption(tmp.newFolder("other").getAbsolutePath(), null).connect();
		sp.upload(so, tmp.newFile(SMALL), path(SMALL));
		assertTrue(new File(root, path(SMALL)).exists());
	}

	@Override
	protected String storeType() {
		return "mount";
	}

	@Override
	protected void fillOption(StoreOption so) throws Exception {
		root = tmp.newFolder("mounted");
		((MountOption) so).setPath(root.getAbsolutePath());
	}

	@Override
	protected String bucket() {
		return "dir";
	}

	@Override
	protected String dataKey() {
		return "mountKey9";
	}

	@Override
	protected boolean encryptsStreamsAndBytes() {
		return true;
	}

	@Override
	protected byte[] storedBytes(String name) throws Exception {
		return Files.readAllBytes(new File(root, bucket() + "/" + name).toPath());
	}

	@Override
	protected String emptyOptionField() {
		return "rootPath";
	}
}
