/*
 * Runs the Q store functions as script text on two kinds of store and checks the resulting cells
 * and files. S3 is served inside this JVM by S3Proxy over a jclouds filesystem blob store rooted
 * at s3root, so a bucket is a top-level folder there and an object is a file, which lets tests
 * read what a script wrote straight from disk. The proxy lives for the whole class. Each test gets
 * fresh main, temp and mounted folders from the TemporaryFolder rule, and the old Env paths are
 * restored after it. run builds and runs a cellset with context parameters, value reads one cell,
 * and rows decodes a composite table file.
 */
package com.quatafen.lib.acloud.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStoreContext;
import org.jclouds.filesystem.FilesystemApiMetadata;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.slf4j.LoggerFactory;

import com.quatafen.cellset.datamodel.PgmCellSet;
import com.quatafen.dm.Context;
import com.quatafen.dm.Env;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.dm.cursor.ICursor;
import com.quatafen.ecloud.util.InitialUtil;
import com.quatafen.expression.Expression;
import com.quatafen.util.CellSetUtil;

import ch.qos.logback.classic.Level;

/**
 * The store functions, run as scripts: Qconfig, Qfile, Qdirectory, Qmove,
 * Qload and Qclose on a mount store (a temp folder) and on S3 (S3Proxy in this JVM on 127.0.0.1
 * over a temp folder); Qsortx; f.create and f.append writing composite tables to the store.
 */
public class StoreFunctionsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Qconfig's S3 arguments joined by colons: access key, secret key, region, and the start of
	 * the endpoint. Callers append the proxy's port and a closing quote. The keys match the
	 * proxy's authentication below.
	 */
	private static final String S3 = "\"ecloudAccessKey1\":\"ecloudSecretKey1\":\"us-east-1\":\"http://127.0.0.1:";
	private static File s3root;
	private static BlobStoreContext blobs;
	private static S3Proxy proxy;
	/**
	 * Saved by paths and written back by restore, so Env's static paths are the same after each
	 * test as before it.
	 */
	private String oldMain, oldTemp;
	private File mounted;

	@BeforeClass
	public static void start() throws Exception {
		// Registers the Q functions so the scripts below can parse them.
		InitialUtil.loadAcloudFunctions();
		for (String name : new String[] { "org.gaul", "org.jclouds", "software.amazon.awssdk", "org.apache.http" }) {
			((ch.qos.logback.classic.Logger) LoggerFactory.getLogger(name)).setLevel(Level.WARN);
		}
		// as S3StoreTest: S3Proxy checks no CRC trailers, so the SDK adds them only where required
		System.setProperty("aws.requestChecksumCalculation", "when_required");
		System.setProperty("aws.responseChecksumValidation", "when_required");
		s3root = Files.createTempDirectory("s3proxy").toFile();
		Properties props = new Properties();
		props.setProperty("jclouds.filesystem.basedir", s3root.getAbsolutePath());
		// A bucket must exist as a folder under s3root before a script writes to it, which is why
		// the tests call mkdirs first.
		blobs = ContextBuilder.newBuilder(new FilesystemApiMetadata()).overrides(props).buildView(BlobStoreContext.class);
		// Port 0 lets the system pick a free port, which is read back later through getPort.
		proxy = S3Proxy.builder().blobStore(blobs.getBlobStore()).endpoint(URI.create("http://127.0.0.1:0"))
				.awsAuthentication(AuthenticationType.AWS_V2_OR_V4, "ecloudAccessKey1", "ecloudSecretKey1").ignoreUnknownHeaders(true).build();
		proxy.start();
		// Waits in 10 ms steps until the proxy reports STARTED, so the first request meets a
		// listening server.
		while (!"STARTED".equals(proxy.getState())) {
			Thread.sleep(10);
		}
	}

	@AfterClass
	public static void stop() throws Exception {
		// The proxy stops before the blob store it serves is closed; clearing the properties gives
		// later classes the SDK defaults.
		proxy.stop();
		blobs.close();
		System.clearProperty("aws.requestChecksumCalculation");
		System.clearProperty("aws.responseChecksumValidation");
	}

	@Before
	public void paths() throws Exception {
		oldMain = Env.getMainPath();
		oldTemp = Env.getTempPath();
		// Fresh folders for each test keep files such as got/b.txt from one run out of the next.
		Env.setMainPath(tmp.newFolder("main").getAbsolutePath());
		Env.setTempPath(tmp.newFolder("temp").getAbsolutePath());
		mounted = tmp.newFolder("mounted");
	}

	@After
	public void restore() {
		Env.setMainPath(oldMain);
		Env.setTempPath(oldTemp);
	}

	private static Table table() {
		// The rows come in id order 2, 3, 1 and name order b, a, c, so a sort shows up in the
		// result: sorting by name or by -id both give ids 3, 2, 1.
		Table t = new Table(new String[] { "id", "name" });
		t.newLast(new Object[] { 2, "b" });
		t.newLast(new Object[] { 3, "a" });
		t.newLast(new Object[] { 1, "c" });
		return t;
	}

	/** Runs the script with the parameters (name, value, ...) in its context; the cellset after the run. */
	static PgmCellSet run(String script, Object... params) throws Exception {
		PgmCellSet cs = CellSetUtil.readPgmCellSet(new ByteArrayInputStream(script.getBytes(StandardCharsets.UTF_8)));
		Context ctx = new Context();
		// params come in name, value pairs; an odd count fails on params[i + 1].
		for (int i = 0; i < params.length; i += 2) {
			ctx.setParamValue((String) params[i], params[i + 1]);
		}
		cs.setContext(ctx);
		cs.run();
		return cs;
	}

	static Object value(PgmCellSet cs, String cell) {
		// Takes cell names like A9, where the digit is the row and the letter is the column with A
		// as 1, so A9 is row 9, column 1; only one letter and one digit are read.
		return cs.getCell(cell.charAt(1) - '0', cell.charAt(0) - 'A' + 1).getValue();
	}

	/** On one store: the files of bucket dir (conn: what Qconfig takes after the type). */
	private void storeJob(String type, String conn, String dir) throws Exception {
		// Each line of the script is a row, so A1 to A10 each hold one expression; conn is spliced
		// in as Qconfig's remaining arguments, and dir, T and root are context parameters.
		PgmCellSet cs = run("=Qconfig(\"" + type + "\"," + conn + ")\n"
				+ ">Qfile(dir + \"/a.txt\").export@t(T)\n"
				+ "=Qdirectory(dir + \"/\")\n"
				+ "=Qmove(dir + \"/a.txt\", dir + \"/b.txt\")\n"
				+ "=Qdirectory@p(dir + \"/*\")\n"
				+ "=Qload(dir + \"/b.txt\", \"got/b.txt\")\n"
				+ "=file(\"got/b.txt\").import@t()\n"
				+ "=Qfile(dir + \"/b.txt\").import@t()\n"
				+ "=Qdirectory()\n"
				+ ">Qclose()\n", "dir", dir, "T", table(), "root", mounted.getAbsolutePath());
		System.out.println(type + ": " + value(cs, "A3") + " " + value(cs, "A5") + " " + value(cs, "A6") + " " + value(cs, "A9"));
		// A3 lists the names under dir without the dir prefix.
		assertEquals("[a.txt]", value(cs, "A3").toString());
		assertEquals(true, value(cs, "A4"));
		// A5 uses @p, which lists full paths, here with the dir prefix.
		assertEquals("[" + dir + "/b.txt]", value(cs, "A5").toString());
		// A6: Qload copies to the local file and returns its absolute path under the main path.
		assertEquals(new File(Env.getMainPath(), "got/b.txt").getAbsolutePath(), value(cs, "A6"));
		// A7 and A8: the copy and the moved store file both keep the rows in table order.
		assertEquals("[2, 3, 1]", ((Sequence) value(cs, "A7")).fieldValues("id").toString());
		assertEquals("[b, a, c]", ((Sequence) value(cs, "A8")).fieldValues("name").toString());
		assertTrue(value(cs, "A9").toString(), ((Sequence) value(cs, "A9")).contains(dir, false));
	}

	@Test
	public void storeFilesOnMountAndS3() throws Exception {
		// root is a context parameter, so the mount store points at this test's mounted folder.
		storeJob("mount", "\"u\":\"p\":root", "dir");
		new File(s3root, "bkt").mkdirs();
		// The proxy's port ends the endpoint URL.
		storeJob("s3", S3 + proxy.getPort() + "\"", "bkt");
	}

	@Test
	public void flatConfiguredMountAndS3StorePlainFiles() throws Exception {
		// The arguments are passed one by one instead of joined. export@t writes a header line and
		// then one tab-separated line per row in table order, which the next line checks byte for
		// byte.
		run("=Qconfig(\"mount\",\"u\",\"p\",root)\n>Qfile(\"dir/a.txt\").export@t(T)\n", "T", table(), "root", mounted.getAbsolutePath());
		assertEquals("id\tname\n2\tb\n3\ta\n1\tc\n", new String(Files.readAllBytes(new File(mounted, "dir/a.txt").toPath()), StandardCharsets.UTF_8));
		new File(s3root, "bkt3").mkdirs();
		// Turning the colons into commas passes the S3 values as separate arguments.
		run("=Qconfig(\"s3\"," + S3.replace("\":\"", "\",\"") + proxy.getPort() + "\")\n>Qfile(\"bkt3/a.txt\").export@t(T)\n", "T", table());
		assertTrue(new File(s3root, "bkt3/a.txt").exists());
	}

	@Test
	public void moveAFileGivenWithAPart() throws Exception {
		new File(s3root, "bkt2").mkdirs();
		// A file named with :1 is moved like a plain file on both stores; A3 and A6 hold Qmove's
		// results.
		PgmCellSet cs = run("=Qconfig(\"mount\",\"u\":\"p\":root)\n>Qfile(\"a.txt\").export@t(T)\n=Qmove(\"a.txt\":1, \"b.txt\")\n"
				+ "=Qconfig(\"s3\"," + S3 + proxy.getPort() + "\")\n>Qfile(\"bkt2/a.txt\").export@t(T)\n=Qmove(\"bkt2/a.txt\":1, \"b.txt\")\n",
				"T", table(), "root", mounted.getAbsolutePath());
		assertEquals(true, value(cs, "A3"));
		assertTrue(new File(mounted, "b.txt").exists());
		assertEquals(true, value(cs, "A6"));
		assertTrue(new File(s3root, "bkt2/b.txt").exists());
	}

	@Test
	public void sortxOnATable() throws Exception {
		// The store configured here stays in force for the later expression and run, which have no
		// Qconfig of their own.
		run("=Qconfig(\"mount\",\"u\":\"p\":root)", "root", mounted.getAbsolutePath());
		Context ctx = new Context();
		((com.quatafen.dm.FileObject) new Expression("Qfile(\"dir/t.btx\")").calculate(ctx)).exportSeries(table(), "b", null);
		// A1 sorts by name (a, b, c) and A2 by descending id; both yield ids 3, 2, 1.
		PgmCellSet cs = run("=Qsortx(T, name)\n=Qsortx(\"dir/t.btx\", -id)\n", "T", table());
		assertEquals("[3, 2, 1]", ((ICursor) value(cs, "A1")).fetch().fieldValues("id").toString());
		assertEquals("[3, 2, 1]", ((ICursor) value(cs, "A2")).fetch().fieldValues("id").toString());
	}

	/** The records of a composite table file in the stand-in's layout (after the header block, chunks of rows). */
	private static List<Object> rows(File f) throws Exception {
		byte[] all = Files.readAllBytes(f.toPath());
		// ByteBuffer reads big-endian; bytes 12 to 15 give the block size, and the first chunk
		// starts at that offset.
		int block = ByteBuffer.wrap(all, 12, 4).getInt(); // magic, header length, version, block size
		List<Object> rows = new ArrayList<Object>();
		// Each chunk is a 4-byte length followed by that many bytes of a serialized Object[][].
		// The next chunk starts at the next multiple of the block size: with block 1024 and len
		// 300, the step is (300 + 4 + 1023) / 1024 * 1024 = 1024. A length of zero or less ends
		// the scan.
		for (int pos = block, len; (len = ByteBuffer.wrap(all, pos, 4).getInt()) > 0; pos += (len + 4 + block - 1) / block * block) {
			for (Object[] r : (Object[][]) new ObjectInputStream(new ByteArrayInputStream(all, pos + 4, len)).readObject()) {
				// Rows become lists so that toString prints each one as [2, b].
				rows.add(Arrays.asList(r));
			}
		}
		return rows;
	}

	@Test
	public void createAndAppendACompositeTable() throws Exception {
		new File(s3root, "bkt5").mkdirs();
		// A2 holds the file object: create writes the structure and append adds rows from cursor
		// C. r.ctx is created with @r and filled from table T in one chain.
		run("=Qconfig(\"s3\"," + S3 + proxy.getPort() + "\")\n"
				+ "=Qfile(\"bkt5/t.ctx\")\n"
				+ ">A2.create(id,name)\n"
				+ "=A2.append(C)\n"
				+ "=Qfile(\"bkt5/r.ctx\").create@r(id,name).append(T)\n", "T", table(), "C", table().cursor());
		System.out.println(Arrays.toString(new File(s3root, "bkt5").list()));
		// Both files keep the rows in the order they were appended.
		assertEquals("[[2, b], [3, a], [1, c]]", rows(new File(s3root, "bkt5/t.ctx")).toString());
		assertEquals("[[2, b], [3, a], [1, c]]", rows(new File(s3root, "bkt5/r.ctx")).toString());
	}

	@Test
	public void createAndAppendOnAMountStore() throws Exception {
		// The same create and append on the mount store, with table T as the source.
		run("=Qconfig(\"mount\",\"u\":\"p\":root)\n"
				+ "=Qfile(\"shelf/inv.ctx\")\n"
				+ ">A2.create(id,name)\n"
				+ "=A2.append(T)\n", "T", table(), "root", mounted.getAbsolutePath());
		assertEquals("[[2, b], [3, a], [1, c]]", rows(new File(mounted, "shelf/inv.ctx")).toString());
	}
}
