package com.quatafen.ecloud.hdfs;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.LoggerFactory;

import com.quatafen.ecloud.env.StoreJobsTestBase;
import com.quatafen.ecloud.env.StoreOption;

import ch.qos.logback.classic.Level;

/**
 * The store jobs through the "hdfs" provider against a real HDFS: a MiniDFSCluster (one namenode,
 * one datanode) from hadoop-client-minicluster, started in this JVM on 127.0.0.1.
 */
public class HdfsStoreTest extends StoreJobsTestBase {
	private static File base;
	private static MiniDFSCluster cluster;

	@BeforeClass
	public static void startHdfs() throws Exception {
		// Lowers the Hadoop and block-change loggers to WARN so that starting the cluster does not
		// flood the test output; the cast needs logback to be the SLF4J binding.
		for (String name : new String[] { "org.apache.hadoop", "BlockStateChange" }) {
			((ch.qos.logback.classic.Logger) LoggerFactory.getLogger(name)).setLevel(Level.WARN);
		}
		base = Files.createTempDirectory("minidfs").toFile();
		Configuration conf = new Configuration();
		conf.set(MiniDFSCluster.HDFS_MINIDFS_BASEDIR, base.getAbsolutePath());
		conf.set("dfs.namenode.http-address", "127.0.0.1:0");
		conf.set("dfs.datanode.address", "127.0.0.1:0");
		conf.set("dfs.datanode.http.address", "127.0.0.1:0");
		conf.set("dfs.datanode.ipc.address", "127.0.0.1:0");
		// One replica per block, matching the single datanode built below.
		conf.setInt("dfs.replication", 1);
		long t = System.currentTimeMillis();
		cluster = new MiniDFSCluster.Builder(conf).numDataNodes(1).storagesPerDatanode(1).build();
		// Blocks until the namenode and datanode are up, so the first test does not connect too
		// early.
		cluster.waitActive();
		System.out.println("hdfs: MiniDFSCluster at " + cluster.getURI() + " up in " + (System.currentTimeMillis() - t) + " ms");
	}

	@AfterClass
	public static void stopHdfs() throws Exception {
		if (cluster != null) {
			// The null check covers a failed start, and the true argument also deletes the
			// cluster's data directories.
			cluster.shutdown(true);
		}
	}

	/** A second root path, connected later, leaves the first store's objects under the first root. */
	@Test
	public void secondRootLeavesTheFirstInPlace() throws Exception {
		open(null);
		createBucket();
		HdfsOption other = (HdfsOption) sp.createOption();
		fillOption(other);
		other.setPath("/other");
		other.connect();
		sp.upload(so, tmp.newFile(SMALL), path(SMALL));
		// The object must land under /ecloud, the first option's root, and not under /other.
		assertTrue(cluster.getFileSystem().exists(new Path("/ecloud/" + path(SMALL))));
	}

	@Override
	protected String storeType() {
		return "hdfs";
	}

	@Override
	protected void fillOption(StoreOption so) throws Exception {
		((HdfsOption) so).setUrlName(cluster.getURI().toString());
		((HdfsOption) so).setPath("/ecloud");
	}

	@Override
	protected String bucket() {
		// Reads the dataKey from the option, so it is valid only after open() has set so.
		return so.getString("dataKey") == null ? "data" : "data-key"; // a directory of its own for the encrypted run
	}

	@Override
	protected String emptyOptionField() {
		return "urlName";
	}

	@Override
	protected String dataKey() {
		return "hdfsDataKey";
	}
}
