// Stand-in for Google Cloud Storage's JSON API (no served emulator exists): a loopback HTTP server that
// answers the calls GcsConnect makes through google-cloud-storage (StorageOptions host set to
// http://127.0.0.1:port): the OAuth token exchange of a service account (JWT checked against the
// public key the caller registers), the project's service account, buckets get/list/insert/delete,
// objects get/list (prefix, delimiter)/delete/rewrite, media download with Range, and resumable and
// multipart uploads with generation preconditions. It keeps what it is sent in memory and
// returns what it holds.
package standin.gcs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.CRC32C;
import java.util.zip.GZIPInputStream;

/**
 * Every request goes through handle, which requires a bearer token from the /token exchange before
 * it dispatches to the JSON API, download or upload code. Bucket and object state is guarded by
 * locking the buckets map. Resumable sessions wait in their own map until their last chunk arrives
 * and then call finish. Each write takes a new generation from one shared counter.
 */
public class GcsServer {
	private final HttpServer server;
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private final Map<String, PublicKey> accounts = new ConcurrentHashMap<>();
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();
	private final Map<String, Bucket> buckets = new TreeMap<>();
	private final Map<String, Upload> uploads = new ConcurrentHashMap<>();
	private final AtomicLong generations = new AtomicLong(System.currentTimeMillis() * 1000);

	static class Bucket {
		String name, location, storageClass;
		long created = System.currentTimeMillis();
		final TreeMap<String, Obj> objects = new TreeMap<>();
	}

	static class Obj {
		String name, contentType;
		byte[] data;
		long generation, created, updated;
	}

	static class Upload {
		String bucket, name, contentType;
		Map<String, String> query;
		final ByteArrayOutputStream data = new ByteArrayOutputStream();
	}

	static class Fail extends Exception {
		final int code;
		final String reason;

		Fail(int code, String reason, String message) {
			super(message);
			this.code = code;
			this.reason = reason;
		}
	}

	public GcsServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.setExecutor(pool);
	}

	public GcsServer start() {
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	/** The value for StorageOptions host, e.g. http://127.0.0.1:40123 */
	public String getEndpoint() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** The token_uri to put in a service-account key. */
	public String getTokenUri() {
		return getEndpoint() + "/token";
	}

	/** Tokens are only given for a JWT signed by the private key of a registered account. */
	public void addAccount(String clientEmail, PublicKey key) {
		accounts.put(clientEmail, key);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String method = ex.getRequestMethod();
			String path = ex.getRequestURI().getRawPath();
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			byte[] body = readBody(ex);
			if (path.equals("/token") && method.equals("POST")) {
				token(ex, body);
				return;
			}
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			// Issued tokens are never removed or timed out, so a token stays valid for the life of
			// the server. Google's access tokens stop working after the expires_in period.
			if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
				throw new Fail(401, "required", "Anonymous or unknown caller.");
			}
			List<String> p = segments(path);
			if (p.size() >= 3 && p.get(0).equals("upload") && p.get(1).equals("storage")) {
				upload(ex, method, p.subList(3, p.size()), q, body);
			} else if (p.size() >= 3 && p.get(0).equals("download") && p.get(1).equals("storage")) {
				api(ex, method, p.subList(3, p.size()), q, body, true);
			} else if (p.size() >= 2 && p.get(0).equals("storage")) {
				api(ex, method, p.subList(2, p.size()), q, body, false);
			} else {
				throw new Fail(404, "notFound", "No such path: " + path);
			}
		} catch (Fail f) {
			error(ex, f.code, f.reason, f.getMessage());
		} catch (Exception e) {
			error(ex, 500, "backendError", String.valueOf(e));
		} finally {
			ex.close();
		}
	}

	// ---------------------------------------------------------------- auth

	private void token(HttpExchange ex, byte[] body) throws Exception {
		Map<String, String> form = query(new String(body, StandardCharsets.UTF_8));
		String jwt = form.get("assertion");
		String[] parts = jwt == null ? new String[0] : jwt.split("\\.");
		if (parts.length != 3) throw new Fail(400, "invalid_grant", "assertion is not a JWT");
		Base64.Decoder dec = Base64.getUrlDecoder();
		Map<?, ?> claims = (Map<?, ?>) Json.parse(new String(dec.decode(parts[1]), StandardCharsets.UTF_8));
		// Only iss and the SHA256withRSA signature are checked here; exp, aud and scope are
		// ignored. Google's token endpoint rejects an assertion that has expired or whose aud is
		// not its token URI.
		PublicKey key = accounts.get(String.valueOf(claims.get("iss")));
		if (key == null) throw new Fail(400, "invalid_grant", "unknown account " + claims.get("iss"));
		Signature sig = Signature.getInstance("SHA256withRSA");
		sig.initVerify(key);
		sig.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
		if (!sig.verify(dec.decode(parts[2]))) throw new Fail(400, "invalid_grant", "bad JWT signature");
		String token = "ya29." + UUID.randomUUID();
		tokens.add(token);
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("access_token", token);
		m.put("expires_in", 3600);
		m.put("token_type", "Bearer");
		json(ex, 200, m);
	}

	// ---------------------------------------------------------------- JSON API

	private void api(HttpExchange ex, String method, List<String> p, Map<String, String> q, byte[] body,
			boolean download) throws Exception {
		if (p.size() == 3 && p.get(0).equals("projects") && p.get(2).equals("serviceAccount")) {
			Map<String, Object> m = new LinkedHashMap<>();
			m.put("kind", "storage#serviceAccount");
			// The address is built from the path segment as given. GCS builds this address from
			// the numeric project number.
			m.put("email_address", "service-" + p.get(1) + "@gs-project-accounts.iam.gserviceaccount.com");
			json(ex, 200, m);
			return;
		}
		if (p.isEmpty() || !p.get(0).equals("b")) throw new Fail(404, "notFound", "Not Found");
		synchronized (buckets) {
			if (p.size() == 1) {
				if (method.equals("GET")) listBuckets(ex, q);
				else if (method.equals("POST")) insertBucket(ex, body);
				else throw new Fail(405, "methodNotAllowed", method);
				return;
			}
			Bucket b = buckets.get(p.get(1));
			if (b == null) throw new Fail(404, "notFound", "The specified bucket does not exist.");
			if (p.size() == 2) {
				if (method.equals("GET")) {
					json(ex, 200, bucketJson(b));
				} else if (method.equals("DELETE")) {
					if (!b.objects.isEmpty()) throw new Fail(409, "conflict", "The bucket you tried to delete is not empty.");
					buckets.remove(b.name);
					ex.sendResponseHeaders(204, -1);
				} else {
					// PATCH and PUT on a bucket get 405 here, while GCS accepts them to update
					// bucket metadata.
					throw new Fail(405, "methodNotAllowed", method);
				}
				return;
			}
			if (!p.get(2).equals("o")) throw new Fail(404, "notFound", "Not Found");
			if (p.size() == 3) {
				if (method.equals("GET")) listObjects(ex, b, q);
				else throw new Fail(405, "methodNotAllowed", method);
				return;
			}
			Obj o = b.objects.get(p.get(3));
			// The whole copy happens in one call, and done is always true. GCS can answer with
			// done false and a rewriteToken, which the caller then sends again. Only contentType
			// is taken from the body; other metadata is not stored.
			if (p.size() == 9 && p.get(4).equals("rewriteTo") && method.equals("POST")) {
				if (o == null || !generationOk(o, q.get("sourceGeneration"))) throw new Fail(404, "notFound", "No such object: " + b.name + "/" + p.get(3));
				Bucket db = buckets.get(p.get(6));
				if (db == null) throw new Fail(404, "notFound", "The destination bucket does not exist.");
				Map<?, ?> meta = body.length == 0 ? new HashMap<>() : (Map<?, ?>) Json.parse(text(body));
				Object ct = meta.get("contentType");
				Obj n = put(db, p.get(8), o.data, ct == null ? o.contentType : ct.toString(), q);
				Map<String, Object> m = new LinkedHashMap<>();
				m.put("kind", "storage#rewriteResponse");
				m.put("totalBytesRewritten", String.valueOf(n.data.length));
				m.put("objectSize", String.valueOf(n.data.length));
				m.put("done", true);
				m.put("resource", objectJson(db, n));
				json(ex, 200, m);
				return;
			}
			if (p.size() != 4) throw new Fail(404, "notFound", "Not Found");
			if (o == null || !generationOk(o, q.get("generation"))) throw new Fail(404, "notFound", "No such object: " + b.name + "/" + p.get(3));
			if (method.equals("GET")) {
				checkPreconditions(o, q);
				if (download || "media".equals(q.get("alt"))) media(ex, b, o);
				else json(ex, 200, objectJson(b, o));
			} else if (method.equals("DELETE")) {
				checkPreconditions(o, q);
				b.objects.remove(o.name);
				ex.sendResponseHeaders(204, -1);
			} else {
				// PATCH and PUT on an object get 405 here, while GCS accepts them to update object
				// metadata.
				throw new Fail(405, "methodNotAllowed", method);
			}
		}
	}

	/**
	 * Every matching bucket comes back in one response. The project, maxResults and pageToken
	 * parameters are ignored and no nextPageToken is sent, unlike GCS, which pages bucket lists.
	 */
	private void listBuckets(HttpExchange ex, Map<String, String> q) throws IOException {
		String prefix = q.getOrDefault("prefix", "");
		List<Object> items = new ArrayList<>();
		for (Bucket b : buckets.values()) {
			if (b.name.startsWith(prefix)) items.add(bucketJson(b));
		}
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("kind", "storage#buckets");
		if (!items.isEmpty()) m.put("items", items);
		json(ex, 200, m);
	}

	private void insertBucket(HttpExchange ex, byte[] body) throws Exception {
		Map<?, ?> meta = (Map<?, ?>) Json.parse(text(body));
		Object name = meta.get("name");
		// Any non-empty name is accepted. GCS rejects names that break its naming rules, such as
		// names with uppercase letters or with fewer than three characters.
		if (name == null || name.toString().isEmpty()) throw new Fail(400, "invalid", "Bucket name is required.");
		if (buckets.containsKey(name.toString())) throw new Fail(409, "conflict", "The requested bucket name is not available.");
		Bucket b = new Bucket();
		b.name = name.toString();
		b.location = meta.get("location") == null ? "US" : meta.get("location").toString().toUpperCase();
		b.storageClass = meta.get("storageClass") == null ? "STANDARD" : meta.get("storageClass").toString();
		buckets.put(b.name, b);
		json(ex, 200, bucketJson(b));
	}

	/**
	 * No paging here either: all matches are returned at once and maxResults and pageToken are
	 * ignored. GCS returns at most 1000 items per page by default, with a nextPageToken for the
	 * rest.
	 */
	private void listObjects(HttpExchange ex, Bucket b, Map<String, String> q) throws IOException {
		String prefix = q.getOrDefault("prefix", "");
		String delim = q.get("delimiter");
		List<Object> items = new ArrayList<>();
		Set<String> prefixes = new TreeSet<>();
		for (Obj o : b.objects.tailMap(prefix, true).values()) {
			if (!o.name.startsWith(prefix)) break;
			int i = delim == null || delim.isEmpty() ? -1 : o.name.indexOf(delim, prefix.length());
			if (i >= 0) prefixes.add(o.name.substring(0, i + delim.length()));
			else items.add(objectJson(b, o));
		}
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("kind", "storage#objects");
		if (!items.isEmpty()) m.put("items", items);
		if (!prefixes.isEmpty()) m.put("prefixes", new ArrayList<Object>(prefixes));
		json(ex, 200, m);
	}

	/** Whole object, or the part a Range header asks for (bytes=a-b, bytes=a-, bytes=-n). */
	private void media(HttpExchange ex, Bucket b, Obj o) throws Exception {
		long size = o.data.length;
		long start = 0, end = size - 1;
		String range = ex.getRequestHeaders().getFirst("Range");
		boolean partial = range != null && range.startsWith("bytes=") && size > 0;
		if (partial) {
			String r = range.substring(6).trim();
			int dash = r.indexOf('-');
			String a = r.substring(0, dash).trim(), z = r.substring(dash + 1).trim();
			if (a.isEmpty()) {
				start = Math.max(0, size - Long.parseLong(z));
			} else {
				start = Long.parseLong(a);
				if (!z.isEmpty()) end = Math.min(end, Long.parseLong(z));
			}
			if (start >= size || start > end) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + size);
				throw new Fail(416, "requestedRangeNotSatisfiable", "The requested range cannot be satisfied.");
			}
		}
		int len = (int) Math.max(0, end - start + 1);
		ex.getResponseHeaders().set("Content-Type", o.contentType);
		ex.getResponseHeaders().set("ETag", etag(o));
		ex.getResponseHeaders().set("x-goog-generation", String.valueOf(o.generation));
		ex.getResponseHeaders().set("x-goog-metageneration", "1");
		ex.getResponseHeaders().set("x-goog-storage-class", "STANDARD");
		ex.getResponseHeaders().set("x-goog-stored-content-length", String.valueOf(size));
		ex.getResponseHeaders().set("x-goog-stored-content-encoding", "identity");
		ex.getResponseHeaders().set("x-goog-hash", "crc32c=" + crc32c(o.data) + ",md5=" + md5(o.data));
		if (partial) ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + size);
		ex.sendResponseHeaders(partial ? 206 : 200, len == 0 ? -1 : len);
		if (len > 0) {
			try (OutputStream os = ex.getResponseBody()) {
				os.write(o.data, (int) start, len);
			}
		}
	}

	// ---------------------------------------------------------------- uploads

	private void upload(HttpExchange ex, String method, List<String> p, Map<String, String> q, byte[] body) throws Exception {
		if (p.size() != 3 || !p.get(0).equals("b") || !p.get(2).equals("o")) throw new Fail(404, "notFound", "Not Found");
		String bucketName = p.get(1);
		String type = String.valueOf(q.get("uploadType"));
		synchronized (buckets) {
			if (!buckets.containsKey(bucketName)) throw new Fail(404, "notFound", "The specified bucket does not exist.");
		}
		if (type.equals("resumable") && q.containsKey("upload_id")) {
			resumablePut(ex, q.get("upload_id"), body);
		} else if (type.equals("resumable") && method.equals("POST")) {
			Map<?, ?> meta = body.length == 0 ? new HashMap<>() : (Map<?, ?>) Json.parse(text(body));
			Upload u = new Upload();
			u.bucket = bucketName;
			u.name = meta.get("name") != null ? meta.get("name").toString() : q.get("name");
			u.contentType = meta.get("contentType") != null ? meta.get("contentType").toString()
					: ex.getRequestHeaders().getFirst("X-Upload-Content-Type");
			u.query = q;
			if (u.name == null) throw new Fail(400, "required", "Object name is required.");
			String id = UUID.randomUUID().toString().replace("-", "");
			uploads.put(id, u);
			String host = ex.getRequestHeaders().getFirst("Host");
			ex.getResponseHeaders().set("Location", "http://" + (host == null ? "127.0.0.1:" + server.getAddress().getPort() : host)
					+ "/upload/storage/v1/b/" + enc(bucketName) + "/o?uploadType=resumable&upload_id=" + id);
			ex.sendResponseHeaders(200, -1);
		} else if (type.equals("multipart") && method.equals("POST")) {
			List<byte[]> parts = multipart(ex.getRequestHeaders().getFirst("Content-Type"), body);
			if (parts.size() != 2) throw new Fail(400, "invalid", "multipart upload needs metadata and media parts");
			Map<?, ?> meta = (Map<?, ?>) Json.parse(text(partBody(parts.get(0))));
			String name = meta.get("name") != null ? meta.get("name").toString() : q.get("name");
			if (name == null) throw new Fail(400, "required", "Object name is required.");
			Object ct = meta.get("contentType");
			finish(ex, bucketName, name, partBody(parts.get(1)), ct == null ? null : ct.toString(), q);
		} else {
			throw new Fail(400, "invalid", "Unsupported upload: " + method + " " + type);
		}
	}

	/** One chunk of a resumable upload, by its Content-Range: bytes a-b/total, a-b/*, * /total, * / *. */
	private void resumablePut(HttpExchange ex, String id, byte[] body) throws Exception {
		Upload u = uploads.get(id);
		if (u == null) throw new Fail(404, "notFound", "No such upload session.");
		String cr = ex.getRequestHeaders().getFirst("Content-Range");
		long total = -1;
		synchronized (u) {
			if (cr != null && cr.startsWith("bytes ")) {
				String r = cr.substring(6).trim();
				int slash = r.indexOf('/');
				String span = r.substring(0, slash), size = r.substring(slash + 1);
				if (!size.equals("*")) total = Long.parseLong(size);
				if (!span.equals("*")) {
					long start = Long.parseLong(span.substring(0, span.indexOf('-')));
					long have = u.data.size();
					if (start > have) {
						resumeIncomplete(ex, have);
						return;
					}
					int skip = (int) (have - start);
					if (skip < body.length) u.data.write(body, skip, body.length - skip);
				}
			} else {
				u.data.write(body, 0, body.length);
				total = u.data.size();
			}
			if (total < 0 || u.data.size() < total) {
				resumeIncomplete(ex, u.data.size());
				return;
			}
			uploads.remove(id);
			finish(ex, u.bucket, u.name, u.data.toByteArray(), u.contentType, u.query);
		}
	}

	private void resumeIncomplete(HttpExchange ex, long have) throws IOException {
		if (have > 0) ex.getResponseHeaders().set("Range", "bytes=0-" + (have - 1));
		ex.sendResponseHeaders(308, -1);
	}

	private void finish(HttpExchange ex, String bucketName, String name, byte[] data, String contentType,
			Map<String, String> q) throws Exception {
		synchronized (buckets) {
			Bucket b = buckets.get(bucketName);
			if (b == null) throw new Fail(404, "notFound", "The specified bucket does not exist.");
			Obj o = put(b, name, data, contentType, q);
			json(ex, 200, objectJson(b, o));
		}
	}

	/** Stores a new generation of the object once ifGenerationMatch (0: must not exist) holds. */
	private Obj put(Bucket b, String name, byte[] data, String contentType, Map<String, String> q) throws Fail {
		Obj old = b.objects.get(name);
		String m = q.get("ifGenerationMatch");
		if (m != null && (old == null ? Long.parseLong(m) != 0 : old.generation != Long.parseLong(m))) {
			throw new Fail(412, "conditionNotMet", "At least one of the pre-conditions you specified did not hold.");
		}
		Obj o = new Obj();
		o.name = name;
		o.data = data;
		o.contentType = contentType == null || contentType.isEmpty() ? "application/octet-stream" : contentType;
		o.generation = generations.incrementAndGet();
		o.updated = System.currentTimeMillis();
		o.created = o.updated;
		b.objects.put(name, o);
		return o;
	}

	/**
	 * Only ifGenerationMatch is honoured. ifGenerationNotMatch and the metageneration
	 * preconditions are ignored here, while GCS fails the request when one of them does not hold.
	 */
	private void checkPreconditions(Obj o, Map<String, String> q) throws Fail {
		String m = q.get("ifGenerationMatch");
		if (m != null && o.generation != Long.parseLong(m)) {
			throw new Fail(412, "conditionNotMet", "At least one of the pre-conditions you specified did not hold.");
		}
	}

	private static boolean generationOk(Obj o, String generation) {
		return generation == null || Long.parseLong(generation) == o.generation;
	}

	/** Splits a multipart/related body into its parts (headers and content). */
	private static List<byte[]> multipart(String contentType, byte[] body) throws Fail {
		int i = contentType == null ? -1 : contentType.indexOf("boundary=");
		if (i < 0) throw new Fail(400, "invalid", "multipart without boundary");
		String boundary = contentType.substring(i + 9).replace("\"", "").split(";")[0].trim();
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.US_ASCII);
		List<byte[]> parts = new ArrayList<>();
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
			start += 2; // CRLF after the boundary
			int next = indexOf(body, delim, start);
			if (next < 0) break;
			parts.add(Arrays.copyOfRange(body, start, next - 2)); // CRLF before the next boundary
			pos = next;
		}
		return parts;
	}

	private static byte[] partBody(byte[] part) {
		int i = indexOf(part, "\r\n\r\n".getBytes(StandardCharsets.US_ASCII), 0);
		return i < 0 ? part : Arrays.copyOfRange(part, i + 4, part.length);
	}

	private static int indexOf(byte[] a, byte[] b, int from) {
		outer: for (int i = from; i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++) {
				if (a[i + j] != b[j]) continue outer;
			}
			return i;
		}
		return -1;
	}

	// ---------------------------------------------------------------- resources

	private Map<String, Object> bucketJson(Bucket b) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("kind", "storage#bucket");
		m.put("id", b.name);
		m.put("selfLink", getEndpoint() + "/storage/v1/b/" + enc(b.name));
		m.put("projectNumber", "0");
		m.put("name", b.name);
		m.put("timeCreated", time(b.created));
		m.put("updated", time(b.created));
		m.put("metageneration", "1");
		m.put("location", b.location);
		// locationType is always region, even for the default US location, which GCS reports as
		// multi-region.
		m.put("locationType", "region");
		m.put("storageClass", b.storageClass);
		m.put("etag", "CAE=");
		return m;
	}

	private Map<String, Object> objectJson(Bucket b, Obj o) {
		Map<String, Object> m = new LinkedHashMap<>();
		String path = enc(b.name) + "/o/" + enc(o.name);
		m.put("kind", "storage#object");
		m.put("id", b.name + "/" + o.name + "/" + o.generation);
		m.put("selfLink", getEndpoint() + "/storage/v1/b/" + path);
		m.put("mediaLink", getEndpoint() + "/download/storage/v1/b/" + path + "?generation=" + o.generation + "&alt=media");
		m.put("name", o.name);
		m.put("bucket", b.name);
		m.put("generation", String.valueOf(o.generation));
		m.put("metageneration", "1");
		m.put("contentType", o.contentType);
		// Objects always report STANDARD, whatever the bucket's storageClass. GCS gives a new
		// object the bucket's default storage class.
		m.put("storageClass", "STANDARD");
		m.put("size", String.valueOf(o.data.length));
		m.put("md5Hash", md5(o.data));
		m.put("crc32c", crc32c(o.data));
		m.put("etag", etag(o));
		m.put("timeCreated", time(o.created));
		m.put("updated", time(o.updated));
		m.put("timeStorageClassUpdated", time(o.created));
		return m;
	}

	private static String etag(Obj o) {
		return Base64.getEncoder().encodeToString(Long.toHexString(o.generation).getBytes(StandardCharsets.US_ASCII));
	}

	private static String time(long t) {
		return Instant.ofEpochMilli(t).toString();
	}

	private static String md5(byte[] data) {
		try {
			return Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(data));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String crc32c(byte[] data) {
		CRC32C c = new CRC32C();
		c.update(data);
		long v = c.getValue();
		byte[] b = { (byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v };
		return Base64.getEncoder().encodeToString(b);
	}

	// ---------------------------------------------------------------- HTTP helpers

	private static byte[] readBody(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
			in = new GZIPInputStream(in);
		}
		return in.readAllBytes();
	}

	private static String text(byte[] b) {
		return new String(b, StandardCharsets.UTF_8);
	}

	/** Path segments, each percent-decoded (a '+' stays a '+'). */
	private static List<String> segments(String rawPath) {
		List<String> l = new ArrayList<>();
		for (String s : rawPath.split("/")) {
			if (!s.isEmpty()) l.add(URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8));
		}
		return l;
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> m = new HashMap<>();
		if (raw == null || raw.isEmpty()) return m;
		for (String kv : raw.split("&")) {
			int i = kv.indexOf('=');
			String k = i < 0 ? kv : kv.substring(0, i);
			String v = i < 0 ? "" : kv.substring(i + 1);
			m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
		return m;
	}

	private static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
	}

	private static void json(HttpExchange ex, int code, Object value) throws IOException {
		byte[] b = Json.write(value).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(code, b.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(b);
		}
	}

	private static void error(HttpExchange ex, int code, String reason, String message) throws IOException {
		Map<String, Object> e = new LinkedHashMap<>();
		e.put("domain", "global");
		e.put("reason", reason);
		e.put("message", message);
		Map<String, Object> err = new LinkedHashMap<>();
		err.put("code", code);
		err.put("message", message);
		err.put("errors", List.of(e));
		json(ex, code, Map.of("error", err));
	}

	/** Just enough JSON: objects, arrays, strings, numbers, true/false/null. */
	static final class Json {
		private final String s;
		private int i;

		private Json(String s) {
			this.s = s;
		}

		static Object parse(String text) {
			Json j = new Json(text);
			j.ws();
			return j.value();
		}

		private void ws() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
		}

		private Object value() {
			char c = s.charAt(i);
			if (c == '{') {
				Map<String, Object> m = new LinkedHashMap<>();
				i++;
				ws();
				if (s.charAt(i) == '}') { i++; return m; }
				while (true) {
					ws();
					String k = string();
					ws();
					i++; // ':'
					ws();
					m.put(k, value());
					ws();
					if (s.charAt(i++) == '}') return m;
				}
			}
			if (c == '[') {
				List<Object> l = new ArrayList<>();
				i++;
				ws();
				if (s.charAt(i) == ']') { i++; return l; }
				while (true) {
					ws();
					l.add(value());
					ws();
					if (s.charAt(i++) == ']') return l;
				}
			}
			if (c == '"') return string();
			int st = i;
			while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) i++;
			String t = s.substring(st, i);
			if (t.equals("true")) return Boolean.TRUE;
			if (t.equals("false")) return Boolean.FALSE;
			if (t.equals("null")) return null;
			return Double.valueOf(t);
		}

		private String string() {
			StringBuilder b = new StringBuilder();
			i++; // opening quote
			while (true) {
				char c = s.charAt(i++);
				if (c == '"') return b.toString();
				if (c != '\\') { b.append(c); continue; }
				char e = s.charAt(i++);
				switch (e) {
				case 'n': b.append('\n'); break;
				case 't': b.append('\t'); break;
				case 'r': b.append('\r'); break;
				case 'b': b.append('\b'); break;
				case 'f': b.append('\f'); break;
				case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
				default: b.append(e);
				}
			}
		}

		static String write(Object v) {
			StringBuilder b = new StringBuilder();
			write(b, v);
			return b.toString();
		}

		private static void write(StringBuilder b, Object v) {
			if (v instanceof Map) {
				b.append('{');
				boolean first = true;
				for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
					if (!first) b.append(',');
					first = false;
					write(b, String.valueOf(e.getKey()));
					b.append(':');
					write(b, e.getValue());
				}
				b.append('}');
			} else if (v instanceof List) {
				b.append('[');
				boolean first = true;
				for (Object o : (List<?>) v) {
					if (!first) b.append(',');
					first = false;
					write(b, o);
				}
				b.append(']');
			} else if (v instanceof String) {
				b.append('"');
				for (char c : ((String) v).toCharArray()) {
					if (c == '"' || c == '\\') b.append('\\').append(c);
					else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
					else b.append(c);
				}
				b.append('"');
			} else {
				b.append(v);
			}
		}
	}
}
