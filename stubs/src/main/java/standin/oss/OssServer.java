// Stand-in for Alibaba Cloud OSS (no served emulator exists): a loopback HTTP server that answers the
// REST calls OssConnect makes through aliyun-sdk-oss in path style (http://127.0.0.1:port/bucket/key):
// list/create/delete bucket, bucket acl (existence check), list objects (prefix, delimiter, marker,
// max-keys), put/get (Range)/head/delete object, multipart upload and upload-part-copy. It keeps what it
// is sent in memory and returns what it holds; signatures are not checked.
package standin.oss;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OssServer {
	private static class Obj {
		byte[] data;
		String etag;
		String contentType;
		Date lastModified;
	}

	private static class Bucket {
		Date created = new Date();
		TreeMap<String, Obj> objects = new TreeMap<String, Obj>();
	}

	private static class Upload {
		String bucket;
		String key;
		TreeMap<Integer, Obj> parts = new TreeMap<Integer, Obj>();
	}

	private final TreeMap<String, Bucket> buckets = new TreeMap<String, Bucket>();
	private final Map<String, Upload> uploads = new HashMap<String, Upload>();
	private final AtomicLong ids = new AtomicLong();
	private HttpServer server;
	private ExecutorService executor;

	/** Starts on 127.0.0.1 at an ephemeral port. */
	public OssServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		server.start();
	}

	public String getEndpoint() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** The bytes held for bucket/key, or null (lets a test see what was stored). */
	public synchronized byte[] getBytes(String bucket, String key) {
		Bucket b = buckets.get(bucket);
		Obj o = b == null ? null : b.objects.get(key);
		return o == null ? null : o.data.clone();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String raw = ex.getRequestURI().getRawPath();
			Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
			String rest = raw.startsWith("/") ? raw.substring(1) : raw;
			int slash = rest.indexOf('/');
			String bucket = decode(slash < 0 ? rest : rest.substring(0, slash));
			String key = slash < 0 ? "" : decode(rest.substring(slash + 1));
			byte[] body = ex.getRequestBody().readAllBytes();
			String m = ex.getRequestMethod();
			synchronized (this) {
				if (bucket.isEmpty())
					listBuckets(ex, q);
				else if (key.isEmpty())
					bucketCall(ex, m, bucket, q);
				else
					objectCall(ex, m, bucket, key, q, body);
			}
		} catch (Exception e) {
			error(ex, 500, "InternalError", String.valueOf(e));
		} finally {
			ex.close();
		}
	}

	private void listBuckets(HttpExchange ex, Map<String, String> q) throws IOException {
		String prefix = q.getOrDefault("prefix", "");
		String marker = q.getOrDefault("marker", "");
		int max = q.containsKey("max-keys") ? Integer.parseInt(q.get("max-keys")) : 1000;
		StringBuilder sb = xmlHead("ListAllMyBucketsResult");
		String host = "127.0.0.1:" + server.getAddress().getPort();
		StringBuilder bs = new StringBuilder();
		String last = null;
		int n = 0;
		boolean truncated = false;
		for (Map.Entry<String, Bucket> e : buckets.entrySet()) {
			String name = e.getKey();
			if (!name.startsWith(prefix) || name.compareTo(marker) <= 0)
				continue;
			if (n == max) {
				truncated = true;
				break;
			}
			bs.append("<Bucket>").append(el("CreationDate", iso(e.getValue().created)))
					.append(el("ExtranetEndpoint", host)).append(el("IntranetEndpoint", host))
					.append(el("Location", "oss-standin")).append(el("Name", name))
					.append(el("Region", "standin")).append(el("StorageClass", "Standard")).append("</Bucket>");
			last = name;
			n++;
		}
		if (!q.isEmpty()) {
			sb.append(el("Prefix", prefix)).append(el("Marker", marker)).append(el("MaxKeys", "" + max))
					.append(el("IsTruncated", "" + truncated));
			if (truncated)
				sb.append(el("NextMarker", last));
		}
		sb.append(owner()).append("<Buckets>").append(bs).append("</Buckets>");
		xml(ex, 200, sb.append("</ListAllMyBucketsResult>"));
	}

	private void bucketCall(HttpExchange ex, String m, String name, Map<String, String> q) throws IOException {
		Bucket b = buckets.get(name);
		// This stub accepts any bucket name on PUT and keeps no ACL from the request, unlike OSS,
		// which rejects a name outside its naming rules with InvalidBucketName and stores the
		// x-oss-acl it is given.
		if (m.equals("PUT")) {
			if (b == null)
				buckets.put(name, new Bucket());
			send(ex, 200, null, new byte[0]);
			return;
		}
		if (b == null) {
			error(ex, 404, "NoSuchBucket", "The specified bucket does not exist.");
			return;
		}
		if (m.equals("DELETE")) {
			if (!b.objects.isEmpty()) {
				error(ex, 409, "BucketNotEmpty", "The bucket you tried to delete is not empty.");
				return;
			}
			buckets.remove(name);
			send(ex, 204, null, new byte[0]);
		} else if (m.equals("GET") && q.containsKey("acl")) {
			// The grant is always private here, whatever the bucket was created with. OSS returns
			// the ACL the bucket actually has.
			StringBuilder sb = xmlHead("AccessControlPolicy").append(owner());
			sb.append("<AccessControlList>").append(el("Grant", "private")).append("</AccessControlList>");
			xml(ex, 200, sb.append("</AccessControlPolicy>"));
		} else if (m.equals("GET")) {
			listObjects(ex, name, b, q);
		} else {
			error(ex, 405, "MethodNotAllowed", m + " on a bucket is not served here.");
		}
	}

	private void listObjects(HttpExchange ex, String name, Bucket b, Map<String, String> q) throws IOException {
		String prefix = q.getOrDefault("prefix", "");
		String marker = q.getOrDefault("marker", "");
		String delim = q.getOrDefault("delimiter", "");
		// max-keys is not capped and an encoding-type parameter is ignored here. OSS rejects
		// max-keys above 1000 and url-encodes keys and prefixes in the reply when
		// encoding-type=url is asked for.
		int max = q.containsKey("max-keys") ? Integer.parseInt(q.get("max-keys")) : 100;
		StringBuilder items = new StringBuilder();
		TreeSet<String> prefixes = new TreeSet<String>();
		int n = 0;
		String last = null;
		boolean truncated = false;
		for (Map.Entry<String, Obj> e : b.objects.tailMap(marker, false).entrySet()) {
			String key = e.getKey();
			if (!key.startsWith(prefix))
				continue;
			String cp = null;
			if (!delim.isEmpty()) {
				int at = key.indexOf(delim, prefix.length());
				if (at >= 0)
					cp = key.substring(0, at + delim.length());
			}
			if (cp != null && prefixes.contains(cp))
				continue;
			if (n == max) {
				truncated = true;
				break;
			}
			if (cp != null) {
				prefixes.add(cp);
				last = cp;
			} else {
				Obj o = e.getValue();
				items.append("<Contents>").append(el("Key", key)).append(el("LastModified", iso(o.lastModified)))
						.append(el("ETag", "\"" + o.etag + "\"")).append(el("Type", "Normal"))
						.append(el("Size", "" + o.data.length)).append(el("StorageClass", "Standard")).append(owner())
						.append("</Contents>");
				last = key;
			}
			n++;
		}
		StringBuilder sb = xmlHead("ListBucketResult").append(el("Name", name)).append(el("Prefix", prefix))
				.append(el("Marker", marker)).append(el("MaxKeys", "" + max)).append(el("Delimiter", delim))
				.append(el("IsTruncated", "" + truncated));
		if (truncated)
			sb.append(el("NextMarker", last));
		sb.append(items);
		for (String cp : prefixes)
			sb.append("<CommonPrefixes>").append(el("Prefix", cp)).append("</CommonPrefixes>");
		xml(ex, 200, sb.append("</ListBucketResult>"));
	}

	private void objectCall(HttpExchange ex, String m, String name, String key, Map<String, String> q, byte[] body)
			throws Exception {
		Bucket b = buckets.get(name);
		if (b == null) {
			error(ex, 404, "NoSuchBucket", "The specified bucket does not exist.");
			return;
		}
		Headers in = ex.getRequestHeaders();
		String copySource = in.getFirst("x-oss-copy-source");
		if (m.equals("POST") && q.containsKey("uploads")) {
			Upload u = new Upload();
			u.bucket = name;
			u.key = key;
			String id = "U" + ids.incrementAndGet();
			uploads.put(id, u);
			StringBuilder sb = xmlHead("InitiateMultipartUploadResult").append(el("Bucket", name))
					.append(el("Key", key)).append(el("UploadId", id));
			xml(ex, 200, sb.append("</InitiateMultipartUploadResult>"));
		} else if (m.equals("PUT") && q.containsKey("uploadId")) {
			// An upload id is looked up on its own here, with no check that it belongs to this
			// bucket and key and no check on the part number or part size. OSS answers
			// NoSuchUpload for such a mismatch, allows only part numbers 1 to 10000, and rejects a
			// part under 100 KB other than the last.
			Upload u = uploads.get(q.get("uploadId"));
			if (u == null) {
				error(ex, 404, "NoSuchUpload", "The specified upload does not exist.");
				return;
			}
			int partNumber = Integer.parseInt(q.get("partNumber"));
			if (copySource != null) {
				byte[] src = copySource(ex, copySource, in.getFirst("x-oss-copy-source-range"));
				if (src == null)
					return;
				Obj part = newObj(src, null);
				u.parts.put(partNumber, part);
				StringBuilder sb = xmlHead("CopyPartResult").append(el("LastModified", iso(part.lastModified)))
						.append(el("ETag", "\"" + part.etag + "\""));
				xml(ex, 200, sb.append("</CopyPartResult>"));
			} else {
				Obj part = newObj(body, null);
				u.parts.put(partNumber, part);
				ex.getResponseHeaders().set("ETag", "\"" + part.etag + "\"");
				send(ex, 200, null, new byte[0]);
			}
		} else if (m.equals("POST") && q.containsKey("uploadId")) {
			completeUpload(ex, b, name, key, q.get("uploadId"), body);
		} else if (m.equals("GET") && q.containsKey("uploadId")) {
			listParts(ex, name, key, q.get("uploadId"));
		} else if (m.equals("DELETE") && q.containsKey("uploadId")) {
			// An unknown upload id still gives 204 in this stub. OSS answers 404 NoSuchUpload.
			uploads.remove(q.get("uploadId"));
			send(ex, 204, null, new byte[0]);
		} else if (m.equals("PUT")) {
			byte[] data = body;
			if (copySource != null) {
				data = copySource(ex, copySource, null);
				if (data == null)
					return;
			}
			// Only the request's Content-Type is kept. x-oss-meta-* headers are dropped,
			// Content-MD5 is not checked, and on a copy x-oss-metadata-directive is ignored, so
			// the copy takes the request's type. OSS stores user metadata, answers InvalidDigest
			// on a mismatched Content-MD5, and by default copies the source's metadata.
			Obj o = newObj(data, in.getFirst("Content-Type"));
			b.objects.put(key, o);
			ex.getResponseHeaders().set("ETag", "\"" + o.etag + "\"");
			if (copySource != null) {
				StringBuilder sb = xmlHead("CopyObjectResult").append(el("ETag", "\"" + o.etag + "\""))
						.append(el("LastModified", iso(o.lastModified)));
				xml(ex, 200, sb.append("</CopyObjectResult>"));
			} else
				send(ex, 200, null, new byte[0]);
		} else if (m.equals("HEAD") || m.equals("GET")) {
			// Conditional headers such as If-Match, If-None-Match or If-Modified-Since are ignored
			// here. OSS answers them with 412 or 304 when they fail.
			Obj o = b.objects.get(key);
			if (o == null) {
				error(ex, 404, "NoSuchKey", "The specified key does not exist.");
				return;
			}
			Headers h = ex.getResponseHeaders();
			h.set("ETag", "\"" + o.etag + "\"");
			h.set("Last-Modified", rfc822(o.lastModified));
			h.set("x-oss-object-type", "Normal");
			h.set("x-oss-storage-class", "Standard");
			h.set("Accept-Ranges", "bytes");
			if (m.equals("HEAD")) {
				h.set("Content-Type", o.contentType);
				h.set("Content-Length", "" + o.data.length);
				h.set("x-oss-request-id", "R" + ids.incrementAndGet());
				ex.sendResponseHeaders(200, -1);
				return;
			}
			long[] range = range(in.getFirst("Range"), o.data.length);
			if (range == null) {
				send(ex, 200, o.contentType, o.data);
			} else {
				h.set("Content-Range", "bytes " + range[0] + "-" + range[1] + "/" + o.data.length);
				byte[] part = new byte[(int) (range[1] - range[0] + 1)];
				System.arraycopy(o.data, (int) range[0], part, 0, part.length);
				send(ex, 206, o.contentType, part);
			}
		} else if (m.equals("DELETE")) {
			b.objects.remove(key);
			send(ex, 204, null, new byte[0]);
		} else {
			error(ex, 405, "MethodNotAllowed", m + " on an object is not served here.");
		}
	}

	/** Bytes named by an x-oss-copy-source header ("/bucket/key", key url-encoded) and an optional range. */
	private byte[] copySource(HttpExchange ex, String source, String rangeHeader) throws IOException {
		String s = source.startsWith("/") ? source.substring(1) : source;
		int slash = s.indexOf('/');
		Bucket sb = slash < 0 ? null : buckets.get(decode(s.substring(0, slash)));
		Obj src = sb == null ? null : sb.objects.get(decode(s.substring(slash + 1)));
		if (src == null) {
			error(ex, 404, "NoSuchKey", "The specified copy source does not exist.");
			return null;
		}
		long[] r = range(rangeHeader, src.data.length);
		if (r == null)
			return src.data.clone();
		byte[] out = new byte[(int) (r[1] - r[0] + 1)];
		System.arraycopy(src.data, (int) r[0], out, 0, out.length);
		return out;
	}

	private void completeUpload(HttpExchange ex, Bucket b, String name, String key, String id, byte[] body)
			throws Exception {
		Upload u = uploads.get(id);
		if (u == null || !u.bucket.equals(name) || !u.key.equals(key)) {
			error(ex, 404, "NoSuchUpload", "The specified upload does not exist.");
			return;
		}
		// Parts are joined in the order the body lists them, and the ETags in the body are not
		// compared. OSS rejects a mismatched ETag with InvalidPart and a list not in ascending
		// part order with InvalidPartOrder.
		Matcher mt = Pattern.compile("<PartNumber>\\s*(\\d+)\\s*</PartNumber>").matcher(
				new String(body, StandardCharsets.UTF_8));
		List<Obj> parts = new ArrayList<Obj>();
		while (mt.find()) {
			Obj p = u.parts.get(Integer.valueOf(mt.group(1)));
			if (p == null) {
				error(ex, 400, "InvalidPart", "Part " + mt.group(1) + " was not uploaded.");
				return;
			}
			parts.add(p);
		}
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		ByteArrayOutputStream md5s = new ByteArrayOutputStream();
		for (Obj p : parts) {
			all.write(p.data);
			md5s.write(MessageDigest.getInstance("MD5").digest(p.data));
		}
		Obj o = newObj(all.toByteArray(), null);
		o.etag = hex(MessageDigest.getInstance("MD5").digest(md5s.toByteArray())) + "-" + parts.size();
		b.objects.put(key, o);
		uploads.remove(id);
		StringBuilder sb = xmlHead("CompleteMultipartUploadResult")
				.append(el("Location", getEndpoint() + "/" + name + "/" + key)).append(el("Bucket", name))
				.append(el("Key", key)).append(el("ETag", "\"" + o.etag + "\""));
		xml(ex, 200, sb.append("</CompleteMultipartUploadResult>"));
	}

	private void listParts(HttpExchange ex, String name, String key, String id) throws IOException {
		Upload u = uploads.get(id);
		if (u == null) {
			error(ex, 404, "NoSuchUpload", "The specified upload does not exist.");
			return;
		}
		// part-number-marker and max-parts are ignored, so every part is listed with IsTruncated
		// false. OSS pages the list by those parameters.
		StringBuilder sb = xmlHead("ListPartsResult").append(el("Bucket", name)).append(el("Key", key))
				.append(el("UploadId", id)).append(el("StorageClass", "Standard"))
				.append(el("PartNumberMarker", "0"))
				.append(el("NextPartNumberMarker", "" + (u.parts.isEmpty() ? 0 : u.parts.lastKey())))
				.append(el("MaxParts", "1000")).append(el("IsTruncated", "false"));
		for (Map.Entry<Integer, Obj> e : u.parts.entrySet()) {
			Obj p = e.getValue();
			sb.append("<Part>").append(el("PartNumber", "" + e.getKey()))
					.append(el("LastModified", iso(p.lastModified))).append(el("ETag", "\"" + p.etag + "\""))
					.append(el("Size", "" + p.data.length)).append("</Part>");
		}
		xml(ex, 200, sb.append("</ListPartsResult>"));
	}

	private Obj newObj(byte[] data, String contentType) throws Exception {
		Obj o = new Obj();
		o.data = data;
		o.etag = hex(MessageDigest.getInstance("MD5").digest(data));
		o.contentType = contentType == null ? "application/octet-stream" : contentType;
		o.lastModified = new Date();
		return o;
	}

	/** {first, last} for "bytes=a-b", "bytes=a-" or "bytes=-n"; null for no or an unsatisfiable range (whole object, as OSS does). */
	private static long[] range(String header, long size) {
		if (header == null || !header.startsWith("bytes="))
			return null;
		String[] ab = header.substring(6).trim().split("-", -1);
		if (ab.length != 2)
			return null;
		long first, last;
		if (ab[0].isEmpty()) {
			if (ab[1].isEmpty())
				return null;
			first = Math.max(0, size - Long.parseLong(ab[1]));
			last = size - 1;
		} else {
			first = Long.parseLong(ab[0]);
			last = ab[1].isEmpty() ? size - 1 : Math.min(Long.parseLong(ab[1]), size - 1);
		}
		if (first >= size || first > last)
			return null;
		return new long[] { first, last };
	}

	private void error(HttpExchange ex, int code, String err, String msg) throws IOException {
		String id = "R" + ids.incrementAndGet();
		ex.getResponseHeaders().set("x-oss-request-id", id);
		StringBuilder sb = xmlHead("Error").append(el("Code", err)).append(el("Message", msg))
				.append(el("RequestId", id)).append(el("HostId", "127.0.0.1"));
		if (ex.getRequestMethod().equals("HEAD"))
			ex.sendResponseHeaders(code, -1);
		else
			xml(ex, code, sb.append("</Error>"));
	}

	private void xml(HttpExchange ex, int code, StringBuilder sb) throws IOException {
		send(ex, code, "application/xml", sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	private void send(HttpExchange ex, int code, String contentType, byte[] data) throws IOException {
		Headers h = ex.getResponseHeaders();
		if (contentType != null)
			h.set("Content-Type", contentType);
		if (!h.containsKey("x-oss-request-id"))
			h.set("x-oss-request-id", "R" + ids.incrementAndGet());
		h.set("Server", "OssStandIn");
		ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		if (data.length > 0) {
			try (OutputStream os = ex.getResponseBody()) {
				os.write(data);
			}
		}
	}

	private static StringBuilder xmlHead(String root) {
		return new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<").append(root).append(">");
	}

	private static String owner() {
		return "<Owner>" + el("ID", "standin") + el("DisplayName", "standin") + "</Owner>";
	}

	private static String el(String name, String value) {
		StringBuilder sb = new StringBuilder("<").append(name).append(">");
		for (char c : value.toCharArray()) {
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			default: sb.append(c);
			}
		}
		return sb.append("</").append(name).append(">").toString();
	}

	private static String iso(Date d) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f.format(d);
	}

	private static String rfc822(Date d) {
		SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f.format(d);
	}

	private static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02X", x));
		return sb.toString();
	}

	private static Map<String, String> parseQuery(String raw) {
		Map<String, String> q = new HashMap<String, String>();
		if (raw == null || raw.isEmpty())
			return q;
		for (String kv : raw.split("&")) {
			int eq = kv.indexOf('=');
			if (eq < 0)
				q.put(decode(kv), "");
			else
				q.put(decode(kv.substring(0, eq)), decode(kv.substring(eq + 1)));
		}
		return q;
	}

	/** Percent-decoding as the SDK encodes ('+' stays '+'). */
	private static String decode(String s) {
		if (s.indexOf('%') < 0)
			return s;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '%' && i + 2 < s.length()) {
				out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			} else
				out.write(c); // the SDK sends only ASCII outside %XX
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}
}
