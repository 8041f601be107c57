// Stand-in for the platform API server the jp.synotia.sdk SDK talks to (test use only, not the real service).
// This file: HTTPS transport on 127.0.0.1:443, request parsing (query, form, multipart), a small JSON
// writer, the AES and HS256 helpers the protocol needs, and tiny generated PNG images.
// The endpoints and their in-memory state are in Api.java. Started by stubs/server/start.sh.
package platformstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Server {
	static final SecureRandom RND = new SecureRandom();

	public static void main(String[] args) throws Exception {
		String ksPath = System.getProperty("stub.keystore", "target/server/keystore.p12");
		char[] pass = "changeit".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(ksPath)) { ks.load(in, pass); }
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 64);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		Api api = new Api();
		server.createContext("/", ex -> serve(api, ex));
		server.setExecutor(Executors.newFixedThreadPool(16));
		server.start();
		System.out.println("platform API stand-in listening on https://127.0.0.1:443");
	}

	// ---------------------------------------------------------------- request / response

	static final class Req {
		String method, path, prefix = "", host;
		final Map<String, String> p = new HashMap<>();
		final Map<String, byte[]> files = new HashMap<>();
		String bearer;

		String get(String k) { return p.get(k); }
		String get(String k, String def) { String v = p.get(k); return v == null || v.isEmpty() ? def : v; }
		String req(String k) throws ApiError {
			String v = p.get(k);
			if (v == null || v.isEmpty()) throw new ApiError(400, 1001, "missing parameter: " + k);
			return v;
		}
		int num(String k, int def) throws ApiError {
			String v = p.get(k);
			if (v == null || v.isEmpty()) return def;
			try { return Integer.parseInt(v.trim()); } catch (NumberFormatException e) { throw new ApiError(400, 1001, "not a number: " + k); }
		}
		/** Base URL the caller used (host, plus /app_sb.php in debug mode): links we hand out stay on that host. */
		String base() { return "https://" + host + prefix; }
	}

	static final class Res {
		int status = 200;
		String type = "application/json; charset=UTF-8", location;
		byte[] body;
		static Res json(Object o) { return json(200, o); }
		static Res json(int status, Object o) { Res r = new Res(); r.status = status; r.body = Json.write(o).getBytes(StandardCharsets.UTF_8); return r; }
		static Res html(int status, String html) { Res r = new Res(); r.status = status; r.type = "text/html; charset=UTF-8"; r.body = html.getBytes(StandardCharsets.UTF_8); return r; }
		static Res redirect(String location, Object body) { Res r = json(302, body); r.location = location; return r; }
		static Res png(byte[] b) { Res r = new Res(); r.type = "image/png"; r.body = b; return r; }
	}

	static final class ApiError extends Exception {
		final int status, code;
		ApiError(int status, int code, String message) { super(message); this.status = status; this.code = code; }
	}

	static void serve(Api api, HttpExchange ex) {
		Res res;
		Req r = new Req();
		try {
			r.method = ex.getRequestMethod();
			String path = ex.getRequestURI().getRawPath();
			if (path.startsWith("/app_sb.php")) { r.prefix = "/app_sb.php"; path = path.substring(r.prefix.length()); }
			r.path = path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
			String host = ex.getRequestHeaders().getFirst("Host");
			r.host = host == null ? "api.game-platform.example" : host.replaceFirst(":443$", "");
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			if (auth != null && auth.startsWith("Bearer ")) r.bearer = auth.substring(7).trim();
			parseForm(ex.getRequestURI().getRawQuery(), r.p);
			byte[] body = ex.getRequestBody().readAllBytes();
			String ct = ex.getRequestHeaders().getFirst("Content-Type");
			if (ct != null && ct.toLowerCase().startsWith("multipart/form-data")) parseMultipart(body, ct, r);
			else if (body.length > 0) parseForm(new String(body, StandardCharsets.UTF_8), r.p);
			synchronized (api) { res = api.handle(r); }
		} catch (ApiError e) {
			res = Res.json(e.status, Json.obj("error_code", e.code, "error_message", e.getMessage()));
		} catch (Exception e) {
			e.printStackTrace();
			res = Res.json(500, Json.obj("error_code", 1999, "error_message", "server error: " + e));
		}
		try {
			if (res.location != null) ex.getResponseHeaders().set("Location", res.location);
			ex.getResponseHeaders().set("Content-Type", res.type);
			ex.getResponseHeaders().set("Cache-Control", "no-store");
			ex.sendResponseHeaders(res.status, res.body.length);
			try (OutputStream out = ex.getResponseBody()) { out.write(res.body); }
			System.out.println(new Date() + " " + r.method + " " + r.prefix + r.path + " -> " + res.status
					+ (res.status >= 300 && res.body.length < 300 ? " " + new String(res.body, StandardCharsets.UTF_8) : ""));
		} catch (Exception e) {
			System.out.println("write failed: " + e);
		} finally {
			ex.close();
		}
	}

	static void parseForm(String s, Map<String, String> into) {
		if (s == null || s.isEmpty()) return;
		for (String kv : s.split("&")) {
			if (kv.isEmpty()) continue;
			int i = kv.indexOf('=');
			String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
			into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}

	static void parseMultipart(byte[] body, String ct, Req r) throws ApiError {
		int bi = ct.indexOf("boundary=");
		if (bi < 0) throw new ApiError(400, 1001, "multipart without boundary");
		String boundary = ct.substring(bi + 9).replace("\"", "").split(";")[0].trim();
		String s = new String(body, StandardCharsets.ISO_8859_1); // 1:1 bytes, so offsets match
		String delim = "--" + boundary;
		int pos = s.indexOf(delim);
		while (pos >= 0) {
			int start = pos + delim.length();
			if (s.startsWith("--", start)) break;
			int next = s.indexOf("\r\n" + delim, start);
			if (next < 0) break;
			String part = s.substring(start, next);
			int he = part.indexOf("\r\n\r\n");
			if (he >= 0) {
				String headers = part.substring(0, he);
				byte[] content = part.substring(he + 4).getBytes(StandardCharsets.ISO_8859_1);
				String name = attr(headers, "name"), file = attr(headers, "filename");
				if (name != null) {
					if (file != null) r.files.put(name, content);
					else r.p.put(name, new String(content, StandardCharsets.UTF_8));
				}
			}
			pos = next + 2;
		}
	}

	private static String attr(String headers, String key) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
		return m.find() ? m.group(1) : null;
	}

	static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20"); }

	static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String hex(int bytes) {
		byte[] b = new byte[bytes];
		RND.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) sb.append(String.format("%02x", x));
		return sb.toString();
	}

	// ---------------------------------------------------------------- crypto the protocol needs

	/** Key the SDK encrypts request values with (SquareNetwork.encryptPassword). */
	static final String REQUEST_KEY = "YOUR_32_BYTE_ENCRYPTION_KEY_HERE";
	/** AES-256-CBC, PKCS#7 (= PKCS5Padding on the JVM), Base64 standard ciphertext and IV. */
	static String decrypt(String b64, String ivB64) throws ApiError {
		try {
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(REQUEST_KEY.getBytes(StandardCharsets.UTF_8), "AES"),
					new IvParameterSpec(Base64.getDecoder().decode(ivB64.replace(' ', '+'))));
			return new String(c.doFinal(Base64.getDecoder().decode(b64.replace(' ', '+'))), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new ApiError(400, 1001, "cannot decrypt an encrypted parameter");
		}
	}

	/** A JWT signed HS256 as IdToken.validateSignature checks it (base64url without padding). */
	static String jwt(Map<String, Object> claims, String key) {
		Base64.Encoder b = Base64.getUrlEncoder().withoutPadding();
		String head = b.encodeToString(Json.write(Json.obj("alg", "HS256", "typ", "JWT")).getBytes(StandardCharsets.UTF_8));
		String body = b.encodeToString(Json.write(claims).getBytes(StandardCharsets.UTF_8));
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			return head + "." + body + "." + b.encodeToString(mac.doFinal((head + "." + body).getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// ---------------------------------------------------------------- images

	private static final Map<String, byte[]> PNG_CACHE = new HashMap<>();

	/** A 48x48 PNG: a colour from the name, a lighter square in the middle. */
	static synchronized byte[] png(String name) {
		return PNG_CACHE.computeIfAbsent(name, n -> {
			int h = n.hashCode(), w = 48;
			int r = 64 + (h & 0x7f), g = 64 + ((h >> 8) & 0x7f), bl = 64 + ((h >> 16) & 0x7f);
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			for (int y = 0; y < w; y++) {
				raw.write(0);
				for (int x = 0; x < w; x++) {
					boolean in = x >= 12 && x < 36 && y >= 12 && y < 36;
					raw.write(in ? 255 - r / 2 : r); raw.write(in ? 255 - g / 2 : g); raw.write(in ? 255 - bl / 2 : bl);
				}
			}
			Deflater d = new Deflater();
			d.setInput(raw.toByteArray());
			d.finish();
			ByteArrayOutputStream z = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			while (!d.finished()) z.write(buf, 0, d.deflate(buf));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.writeBytes(new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 });
			chunk(out, "IHDR", new byte[] { 0, 0, 0, (byte) w, 0, 0, 0, (byte) w, 8, 2, 0, 0, 0 });
			chunk(out, "IDAT", z.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return out.toByteArray();
		});
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		int n = data.length;
		out.writeBytes(new byte[] { (byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n });
		out.writeBytes(t);
		out.writeBytes(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		long c = crc.getValue();
		out.writeBytes(new byte[] { (byte) (c >>> 24), (byte) (c >>> 16), (byte) (c >>> 8), (byte) c });
	}

	// ---------------------------------------------------------------- JSON

	static final class Json {
		/** An ordered object; keys with a null value are left out (org.json reads a JSON null as "null"). */
		static Map<String, Object> obj(Object... kv) {
			Map<String, Object> m = new LinkedHashMap<>();
			for (int i = 0; i + 1 < kv.length; i += 2) if (kv[i + 1] != null) m.put((String) kv[i], kv[i + 1]);
			return m;
		}

		static String write(Object o) { StringBuilder b = new StringBuilder(); write(b, o); return b.toString(); }

		private static void write(StringBuilder b, Object o) {
			if (o == null) b.append("null");
			else if (o instanceof Map) {
				b.append('{');
				boolean first = true;
				for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
					if (!first) b.append(',');
					first = false;
					str(b, String.valueOf(e.getKey()));
					b.append(':');
					write(b, e.getValue());
				}
				b.append('}');
			} else if (o instanceof Collection) {
				b.append('[');
				boolean first = true;
				for (Object e : (Collection<?>) o) { if (!first) b.append(','); first = false; write(b, e); }
				b.append(']');
			} else if (o instanceof Number || o instanceof Boolean) b.append(o);
			else str(b, o.toString());
		}

		private static void str(StringBuilder b, String s) {
			b.append('"');
			for (char c : s.toCharArray()) {
				switch (c) {
					case '"': b.append("\\\""); break;
					case '\\': b.append("\\\\"); break;
					case '\n': b.append("\\n"); break;
					case '\r': b.append("\\r"); break;
					case '\t': b.append("\\t"); break;
					default:
						if (c < 0x20) b.append(String.format("\\u%04x", (int) c)); else b.append(c);
				}
			}
			b.append('"');
		}
	}
}
