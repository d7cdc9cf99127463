/*
 * Stand-in for the sign-in server and the push-registration server that the app talks to; it is not the real
 * service. HTTPS on port 443 for security-browser.vendor.example, with a certificate that the JDK's keytool makes
 * at start. Settings come from src/main/res/values/server.xml (shared with the app), accounts from
 * stubs/server/accounts.json, pages and files from stubs/server/content. Each answer is computed from the request
 * and the small in-memory state below. Start: StandInServer.start() in a test, or main().
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.Security;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class StandInServer implements HttpHandler {
	static final String HOST = "security-browser.vendor.example";
	private static final char[] STORE_PASSWORD = "changeit".toCharArray();
	private static final DateTimeFormatter MINUTE = DateTimeFormatter.ofPattern("yyyyMMddHHmm").withZone(ZoneOffset.UTC);
	private static final DateTimeFormatter SECOND = DateTimeFormatter.ofPattern("yyyyMMddHHmmss").withZone(ZoneOffset.UTC);
	private static final int WINDOW_MINUTES = 5;
	private static final String[] API_ROUTES = {"login_url", "api_url", "check_status_url", "get_profile_info_url",
			"request_clientcert_api_url", "install_clientcert_api_url", "changestatus_clientcert_api_url",
			"check_certauth_status_url", "passchange_acslog", "sso_acslog", "certauth_with_state_url", "sso_url"};
	private static StandInServer running;

	private final Path home = Paths.get(System.getProperty("standin.home", "stubs/server"));
	private final Path keystore = Paths.get(System.getProperty("javax.net.ssl.trustStore", "target/standin.p12"));
	private final Path accessLog = keystore.toAbsolutePath().getParent().resolve("standin-access.log");
	private final Map<String, String> res = new HashMap<>();
	private final List<Map<String, Object>> accounts = new ArrayList<>();
	private final Map<String, Pattern> routes = new LinkedHashMap<>();
	private final SecureRandom random = new SecureRandom();
	/* state: DeviceDistinguishID, clientcert_apply_key, clientcert unique_id, certauth state, push register_id */
	private final Map<String, Map<String, String>> devices = new HashMap<>();
	private final Map<String, Map<String, String>> certRequests = new HashMap<>();
	private final Map<String, Map<String, String>> certs = new HashMap<>();
	private final Map<String, Map<String, String>> certAuths = new HashMap<>();
	private final Map<String, Map<String, String>> pushes = new HashMap<>();
	/* user names that HTTP Basic sign-ins to members/ offered */
	private final List<String> basicUsers = new ArrayList<>();
	private String note;

	/** Starts the stand-in once per JVM (also across class loaders); later calls return the running one. */
	public static synchronized StandInServer start() throws Exception {
		if (running != null) return running;
		StandInServer s = new StandInServer();
		if (System.getProperty("standin.running") == null) {
			try {
				s.listen();
				System.setProperty("standin.running", "true");
			} catch (BindException e) {
				System.err.println("stand-in: port 443 is taken, so the server already listening there answers");
			}
		}
		return running = s;
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("stand-in sign-in server: https://" + HOST + "/ (port 443), log " + running.accessLog);
		Thread.currentThread().join();
	}

	/** What the running stand-in stored for a push register_id (null when it holds none). */
	public static synchronized Map<String, String> pushRegistration(String id) {
		return running == null ? null : running.pushes.get(id);
	}

	/** The user names that HTTP Basic sign-ins to members/ pages offered, oldest first. */
	public static List<String> basicUsers() {
		if (running == null) return List.of();
		synchronized (running) {
			return new ArrayList<>(running.basicUsers);
		}
	}

	/** The two-factor code that an account with two_factor_secret must send (6 digits, 30-second steps). */
	public static String twoFactorCode(String secret, long millis) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(secret.getBytes(UTF_8), "HmacSHA1"));
			// The HMAC key is the secret's UTF-8 bytes as written, not a base32-decoded secret as
			// the usual otpauth key format gives it. An authenticator app set up with the same
			// text therefore shows other codes.
			byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(millis / 30000).array());
			int o = h[h.length - 1] & 15;
			int n = ((h[o] & 0x7f) << 24 | (h[o + 1] & 0xff) << 16 | (h[o + 2] & 0xff) << 8 | (h[o + 3] & 0xff)) % 1000000;
			return String.format("%06d", n);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	@SuppressWarnings("unchecked")
	private StandInServer() throws Exception {
		Path values = Paths.get(System.getProperty("standin.values", "src/main/res/values/server.xml")).toAbsolutePath();
		try (DirectoryStream<Path> ds = Files.newDirectoryStream(values.getParent(), "*.xml")) {
			for (Path p : ds) if (!p.equals(values)) readStrings(p);
		}
		readStrings(values);
		for (Object a : (List<Object>) ((Map<String, Object>) Json.parse(Files.readString(home.resolve("accounts.json")))).get("accounts")) {
			accounts.add((Map<String, Object>) a);
		}
		for (String k : API_ROUTES) {
			routes.put(k, Pattern.compile("\\Q" + res.get(k).replace("@DOMAIN@", "\\E([^/]+)\\Q").replace("@TENANT@", "\\E([^/]+)\\Q") + "\\E"));
		}
		routes.put("push", Pattern.compile("([^/]+)/gcm_365/([a-z_]+)"));
		routes.put("content", Pattern.compile("content/([A-Za-z0-9][A-Za-z0-9._-]*)"));
		routes.put("members", Pattern.compile("members/([A-Za-z0-9][A-Za-z0-9._-]*)"));
		routes.put("root", Pattern.compile(""));
		makeKeystore();
	}

	private void readStrings(Path file) throws Exception {
		NodeList l = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file.toFile()).getElementsByTagName("string");
		for (int i = 0; i < l.getLength(); i++) {
			String v = l.item(i).getTextContent().trim();
			if (v.length() > 1 && v.startsWith("\"") && v.endsWith("\"")) v = v.substring(1, v.length() - 1);
			// Each escape is undone by dropping its backslash. So \' and \" come out as Android's
			// resource compiler gives them, but \n and \t become the letters n and t rather than a
			// newline and a tab. References such as @string/ stay as plain text.
			res.put(((Element) l.item(i)).getAttribute("name"), v.replaceAll("\\\\(.)", "$1"));
		}
	}

	private void makeKeystore() throws Exception {
		if (Files.exists(keystore)) return;
		Files.createDirectories(keystore.toAbsolutePath().getParent());
		Path tmp = keystore.resolveSibling(keystore.getFileName() + "." + ProcessHandle.current().pid());
		keytool("-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
				"-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST + ",dns:localhost", "-keystore", tmp.toString(),
				"-storetype", "PKCS12", "-storepass", "changeit", "-keypass", "changeit");
		if (Files.exists(keystore)) Files.delete(tmp);
		else Files.move(tmp, keystore, StandardCopyOption.ATOMIC_MOVE);
	}

	private static void keytool(String... args) throws IOException, InterruptedException {
		List<String> cmd = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString()));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), UTF_8);
		if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
	}

	private void listen() throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12", "SUN");
		try (InputStream in = Files.newInputStream(keystore)) {
			ks.load(in, STORE_PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		kmf.init(ks, STORE_PASSWORD);
		SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
		// Robolectric puts Conscrypt before the JDK's providers; the JDK's TLS classes must set up (once) without it.
		List<Provider> moved = new ArrayList<>();
		for (Provider p : Security.getProviders()) {
			if (p.getName().equals("SUN")) break;
			moved.add(p);
		}
		for (Provider p : moved) Security.removeProvider(p.getName());
		try {
			// Client certificates are asked for (not required) and taken as they come; certauth checks them itself.
			ctx.init(kmf.getKeyManagers(), new TrustManager[] {new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain, String authType) {}
				public void checkServerTrusted(X509Certificate[] chain, String authType) {}
				public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
			}}, null);
			ctx.createSSLEngine();
		} finally {
			for (int i = 0; i < moved.size(); i++) Security.insertProviderAt(moved.get(i), i + 1);
		}
		HttpsServer server = HttpsServer.create(new InetSocketAddress(443), 50);
		server.setHttpsConfigurator(new HttpsConfigurator(ctx) {
			@Override
			public void configure(HttpsParameters p) {
				SSLParameters sp = ctx.getDefaultSSLParameters();
				sp.setWantClientAuth(true);
				p.setSSLParameters(sp);
			}
		});
		server.createContext("/", this);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "standin");
			t.setDaemon(true);
			return t;
		}));
		server.start();
	}

	private static final class Reply {
		final int status;
		final String type;
		final byte[] body;
		String attachment;

		Reply(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		Reply r;
		String path = ex.getRequestURI().getPath();
		synchronized (this) {
			note = "";
			try {
				Map<String, String> f = form(ex.getRequestURI().getRawQuery());
				f.putAll(form(new String(ex.getRequestBody().readAllBytes(), UTF_8)));
				r = new Reply(404, "text/plain; charset=UTF-8", "not found".getBytes(UTF_8));
				for (Map.Entry<String, Pattern> e : routes.entrySet()) {
					Matcher m = e.getValue().matcher(path.substring(1));
					if (m.matches()) {
						r = route(e.getKey(), m, f, ex);
						break;
					}
				}
			} catch (Exception e) {
				r = new Reply(500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(UTF_8));
				note = String.valueOf(e);
			}
			log(ex.getRequestMethod() + " " + path + " " + r.status + (note.isEmpty() ? "" : " " + note));
		}
		ex.getResponseHeaders().set("Content-Type", r.type);
		if (r.status == 401) ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"members\"");
		if (r.attachment != null) ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + r.attachment + "\"");
		boolean empty = r.body.length == 0 || "HEAD".equals(ex.getRequestMethod());
		ex.sendResponseHeaders(r.status, empty ? -1 : r.body.length);
		if (!empty) ex.getResponseBody().write(r.body);
		ex.close();
	}

	private Reply route(String key, Matcher m, Map<String, String> f, HttpExchange ex) throws Exception {
		String g = m.groupCount() > 0 ? m.group(1) : "";
		switch (key) {
			case "login_url": return json(login(g, f));
			case "api_url": return xml(terminal(g, f));
			case "check_status_url": return json(status(f));
			case "get_profile_info_url": return json(profile(g, f));
			case "request_clientcert_api_url": return json(certRequest(g, f));
			case "install_clientcert_api_url": return json(install(g, f));
			case "changestatus_clientcert_api_url": return json(changeStatus(f));
			case "check_certauth_status_url": return json(certAuthStatus(f));
			case "passchange_acslog": return xml(passChange(g, f));
			case "sso_acslog": return xml(accessLogEntry(g, f));
			case "certauth_with_state_url": return certAuth(f, ex);
			case "sso_url": return sso(g, f);
			case "push": return push(g, m.group(2), f);
			case "content": return content(g);
			case "members": return members(g, ex);
			default: return html(200, page("Stand-in sign-in server", "Stand-in for the sign-in and push-registration servers."));
		}
	}

	/* ---- sign-in (LoginAPI) ---- */

	private Map<String, Object> login(String domain, Map<String, String> f) {
		Map<String, Object> r = new LinkedHashMap<>();
		String uid = v(f, "uid");
		String err = badRequest(f, uid);
		r.put("code", err == null ? "0" : "1");
		Map<String, Object> a = account(uid, domain);
		if (err == null && a == null) err = "USER_NOT_FOUND";
		if (a != null) {
			r.put("tenant", s(a, "tenant"));
			r.put("password_expire", s(a, "password_expire"));
		}
		if (err == null) err = authError(a, f, r);
		r.put("auth_result", err == null ? "SUCCESS" : "FAILED");
		r.put("auth_error_code", err == null ? "" : err);
		note = "login " + uid + " -> " + (err == null ? "SUCCESS" : err);
		if (err != null) return r;
		Map<String, String> dev = approvedDevice(a, v(f, "device_distinguish_id"), v(f, "access_key"));
		r.put("auto_redirect_url", s(a, "auto_redirect_url"));
		r.put("is_exist_approved_access_apply", dev != null ? "EXIST" : "");
		r.put("approved_access_apply_key", dev != null ? dev.get("apply_key") : "");
		r.put("password", des(Cipher.ENCRYPT_MODE, s(a, "password")));
		r.put("user_id", userId(a));
		r.put("federation_type", s(a, "federation_type").isEmpty() ? "WSFED" : s(a, "federation_type"));
		r.put("operator_unique_id", operatorId(a));
		r.put("suffix_for_onetime_auth_token", s(a, "suffix_for_onetime_auth_token"));
		r.put("is_valid_device", dev != null ? "VALID" : "INVALID");
		r.put("o365_sign_in_page_info", a.getOrDefault("o365_sign_in_page_info", new LinkedHashMap<>()));
		if (a.containsKey("general_sso")) r.put("general_sso", a.get("general_sso"));
		r.put("sso_client", a.get("sso_client"));
		return r;
	}

	/** Checks in order: client certificate, password, two-factor code, face, password expiry/change. */
	private String authError(Map<String, Object> a, Map<String, String> f, Map<String, Object> r) {
		String mode = s(a, "client_certificate");
		if (!mode.isEmpty()) {
			boolean auth = "AUTH".equals(mode);
			if (!hasCert(a, v(f, "client_certificate_thumbprint")) || (auth && !"ACTIVE".equals(v(f, "is_auth_with_client_certificate")))) {
				return auth ? "CLIENT_CERTIFICATE_AUTH_REQUIRED" : "CLIENT_CERTIFICATE_REQUIRED";
			}
		}
		String pwd = des(Cipher.DECRYPT_MODE, v(f, "pwd"));
		if (pwd == null || pwd.isEmpty()) return "PASSWORD_REQUIRED";
		if (!pwd.equals(s(a, "password"))) return "PASSWORD_FAILED";
		String secret = s(a, "two_factor_secret");
		if (!secret.isEmpty()) {
			String code = v(f, "two_factor_auth_code");
			if (code.isEmpty()) {
				log("two-factor code for " + s(a, "uid") + ": " + twoFactorCode(secret, System.currentTimeMillis()));
				return "TWO_FACTOR_AUTH_REQUIRED";
			}
			boolean ok = false;
			for (int step = -2; step <= 1; step++) ok |= code.equals(twoFactorCode(secret, System.currentTimeMillis() + step * 30000L));
			if (!ok) return "TWO_FACTOR_AUTH_FAILED";
		}
		if (Boolean.TRUE.equals(a.get("face_check"))) {
			if (v(f, "face").isEmpty()) return "FACE_AUTH_REQUIRED";
			byte[] jpeg = b64(v(f, "face"));
			boolean png = jpeg != null && jpeg.length > 3 && (jpeg[0] & 0xff) == 0x89 && jpeg[1] == 'P' && jpeg[2] == 'N';
			if (!png && (jpeg == null || jpeg.length < 3 || (jpeg[0] & 0xff) != 0xff || (jpeg[1] & 0xff) != 0xd8)) return "FACE_AUTH_FAILED";
		}
		String np = v(f, "new_password");
		if ("ACTIVE".equals(v(f, "is_with_password_change")) && !np.isEmpty()) {
			String pe = passwordChangeError(a, np);
			if (pe != null) {
				r.put("password_change_error_code", pe);
				return "PASSWORD_CHANGE_FAILED";
			}
			changePassword(a, np);
		} else if (!s(a, "password_state").isEmpty()) {
			return "CHANGE_REQUIRED".equals(s(a, "password_state")) ? "PASSWORD_CHANGE_REQUIRED" : "PASSWORD_EXPIRED";
		}
		return null;
	}

	private static void changePassword(Map<String, Object> a, String np) {
		a.put("password", np);
		a.remove("password_state");
		a.remove("password_expire");
	}

	private static String passwordChangeError(Map<String, Object> a, String np) {
		if (np.equals(s(a, "password"))) return "PASSWORD_SAME_AS_CURRENT";
		Object min = a.get("password_min_length");
		if (min instanceof Number && np.length() < ((Number) min).intValue()) return "PASSWORD_TOO_SHORT";
		return null;
	}

	/* ---- device registration (TerminalAPI, XML) and approval status ---- */

	private String terminal(String domain, Map<String, String> f) {
		String uid = v(f, "uid");
		String err = badRequest(f, uid);
		Map<String, Object> a = account(uid, domain);
		Map<String, String> out = new LinkedHashMap<>();
		if (err == null && a == null) err = "USER_NOT_FOUND";
		if (err == null) {
			String pwd = des(Cipher.DECRYPT_MODE, v(f, "pwd"));
			if (pwd == null || pwd.isEmpty()) err = "PASSWORD_REQUIRED";
			else if (!pwd.equals(s(a, "password"))) err = "PASSWORD_FAILED";
		}
		out.put("AuthResult", err == null ? "SUCCESS" : "FAILED");
		out.put("AuthErrorCode", err == null ? "" : err);
		note = "device " + uid + " -> " + (err == null ? "SUCCESS" : err);
		if (err != null) return xml(err.startsWith("INVALID") ? "1" : "0", out);
		String id = v(f, "device_distinguish_id");
		Map<String, String> d = devices.get(id);
		if (d == null || !uid.equals(d.get("uid"))) {
			id = "D" + token(15);
			d = new HashMap<>();
			d.put("uid", uid);
			d.put("domain", domain);
			d.put("status", "ENTRY");
			d.put("comment", "");
			d.put("access_key", token(24));
			d.put("apply_key", token(24));
			devices.put(id, d);
		} else if (!"APPROVAL".equals(d.get("status"))) {
			d.put("status", "ENTRY");
		}
		for (String k : new String[] {"device_mac_address", "device_uuid", "device_imei", "apply_comment", "device_info"}) d.put(k, v(f, k));
		out.put("DeviceDistinguishID", id);
		out.put("AccessKey", d.get("access_key"));
		out.put("ApprovalStatus", d.get("status"));
		out.put("AccessApplyKey", d.get("apply_key"));
		out.put("FederationType", s(a, "federation_type").isEmpty() ? "WSFED" : s(a, "federation_type"));
		note += " " + id + " " + d.get("status");
		return xml("0", out);
	}

	/** An ENTRY becomes what the account's data says (device_approval / clientcert_approval) when next looked at. */
	private void decide(Map<String, String> entry, String decisionKey) {
		Map<String, Object> a = account(entry.get("uid"), entry.get("domain"));
		String d = a == null ? "" : s(a, decisionKey);
		if (!"ENTRY".equals(entry.get("status")) || !(d.equals("APPROVAL") || d.equals("DENY"))) return;
		entry.put("status", d);
		if (decisionKey.equals("clientcert_approval")) {
			if (d.equals("APPROVAL")) entry.put("request_code", token(8));
			entry.put("comment", d.equals("APPROVAL") ? "Request code: " + entry.get("request_code") : "The certificate request was denied.");
		} else {
			String c = s(a, "approval_comment");
			entry.put("comment", !c.isEmpty() ? c : d.equals("APPROVAL") ? "The device was approved." : "The device was denied.");
		}
	}

	private Map<String, String> approvedDevice(Map<String, Object> a, String id, String accessKey) {
		Map<String, String> d = devices.get(id);
		if (d == null || !d.get("uid").equals(s(a, "uid")) || !d.get("access_key").equals(accessKey)) return null;
		decide(d, "device_approval");
		return "APPROVAL".equals(d.get("status")) ? d : null;
	}

	private Map<String, Object> status(Map<String, String> f) {
		String ak = v(f, "access_apply_key"), ck = v(f, "clientcert_apply_key");
		Map<String, String> dev = null;
		for (Map<String, String> d : devices.values()) if (!ak.isEmpty() && ak.equals(d.get("apply_key"))) dev = d;
		Map<String, String> req = certRequests.get(ck);
		boolean ok = badRequest(f, ak.isEmpty() ? ck : ak) == null && (dev != null || req != null);
		if (ok && dev != null) decide(dev, "device_approval");
		if (ok && req != null) decide(req, "clientcert_approval");
		Map<String, Object> r = new LinkedHashMap<>();
		r.put("code", ok ? "0" : "1");
		r.put("approval_status", ok && dev != null ? dev.get("status") : "");
		r.put("approval_comment", ok && dev != null ? dev.get("comment") : "");
		r.put("clientcert_approval_status", ok && req != null ? req.get("status") : "");
		r.put("clientcert_approval_comment", ok && req != null ? req.get("comment") : "");
		note = "status " + r.get("approval_status") + "/" + r.get("clientcert_approval_status");
		return r;
	}

	private Map<String, Object> profile(String domain, Map<String, String> f) {
		String uid = v(f, "uid");
		String err = badRequest(f, uid);
		Map<String, Object> a = account(uid, domain);
		Map<String, Object> r = new LinkedHashMap<>();
		r.put("code", err == null && a != null ? "0" : "1");
		r.put("msg", err != null ? err : a == null ? "USER_NOT_FOUND" : "");
		Map<String, Object> info = new LinkedHashMap<>(Map.of("is_active", false, "apply_comment_template", "", "form_items", List.of()));
		Map<String, Object> msg = new LinkedHashMap<>(Map.of("is_active", false, "message", "", "font_size", "", "font_color", ""));
		r.put("access_apply_info", a != null && a.containsKey("access_apply_info") ? a.get("access_apply_info") : info);
		r.put("access_apply_message", a != null && a.containsKey("access_apply_message") ? a.get("access_apply_message") : msg);
		return r;
	}

	/* ---- client certificates ---- */

	private Map<String, Object> certRequest(String domain, Map<String, String> f) {
		String uid = v(f, "uid");
		String err = badRequest(f, uid);
		Map<String, Object> a = account(uid, domain);
		Map<String, Object> r = new LinkedHashMap<>();
		if (err == null && a == null) err = "USER_NOT_FOUND";
		r.put("code", err == null ? "0" : "1");
		r.put("msg", err == null ? "" : err);
		if (err != null) return r;
		Map<String, String> q = new HashMap<>();
		q.put("uid", uid);
		q.put("domain", domain);
		q.put("status", "ENTRY");
		q.put("comment", "");
		q.put("device_distinguish_ids", v(f, "device_distinguish_ids"));
		q.put("apply_comment", v(f, "apply_comment"));
		String key = token(24);
		certRequests.values().removeIf(x -> uid.equals(x.get("uid")) && !"APPROVAL".equals(x.get("status")));
		certRequests.put(key, q);
		r.put("clientcert_apply_key", key);
		r.put("clientcert_approval_status", "ENTRY");
		return r;
	}

	private Map<String, Object> install(String domain, Map<String, String> f) throws Exception {
		String uid = v(f, "uid"), code = v(f, "request_code");
		String err = badRequest(f, uid);
		Map<String, Object> a = account(uid, domain);
		Map<String, String> q = null;
		for (Map<String, String> x : certRequests.values()) {
			if (x.get("uid").equals(uid) && "APPROVAL".equals(x.get("status")) && code.equals(x.get("request_code"))) q = x;
		}
		if (err == null && (a == null || q == null)) err = "The request code is not valid.";
		Map<String, Object> r = new LinkedHashMap<>();
		r.put("code", err == null ? "0" : "1");
		r.put("msg", err == null ? "" : err);
		note = "install " + uid + " -> " + (err == null ? "issued" : err);
		if (err != null) return r;
		// A PKCS#12 file with a new key and a self-signed client certificate; its password is the request code.
		Path tmp = Files.createTempFile("standin-client", ".p12");
		Files.delete(tmp);
		X500Principal dn = new X500Principal("CN=" + Rdn.escapeValue(uid) + ", O=" + Rdn.escapeValue(s(a, "tenant")));
		keytool("-J-Dkeystore.pkcs12.legacy", "-genkeypair", "-alias", "client", "-keyalg", "RSA", "-keysize", "2048",
				"-validity", "365", "-dname", dn.getName(X500Principal.RFC1779), "-ext", "EKU=clientAuth",
				"-keystore", tmp.toString(), "-storetype", "PKCS12", "-storepass", code);
		byte[] p12 = Files.readAllBytes(tmp);
		Files.delete(tmp);
		KeyStore ks = KeyStore.getInstance("PKCS12", "SUN");
		ks.load(new ByteArrayInputStream(p12), code.toCharArray());
		X509Certificate c = (X509Certificate) ks.getCertificate("client");
		Map<String, String> cert = certInfo(c);
		cert.put("uid", s(a, "uid"));
		cert.put("status", "ISSUED");
		String uniqueId = token(20);
		certs.put(uniqueId, cert);
		q.remove("request_code");
		q.put("comment", "The certificate was issued.");
		r.put("unique_id", uniqueId);
		r.put("certificate", Base64.getEncoder().encodeToString(p12));
		r.put("certificate_kind", "p12");
		r.put("certificate_subject", c.getSubjectX500Principal().getName(X500Principal.RFC1779));
		return r;
	}

	private Map<String, Object> changeStatus(Map<String, String> f) {
		String id = v(f, "unique_id");
		String err = badRequest(f, id);
		Map<String, String> c = certs.get(id);
		if (err == null && (c == null || !c.get("uid").equals(v(f, "uid")))) err = "The certificate is not known.";
		if (err == null) c.put("status", v(f, "status"));
		Map<String, Object> r = new LinkedHashMap<>();
		r.put("code", err == null ? "0" : "1");
		r.put("msg", err == null ? "" : err);
		note = "cert " + id + " -> " + (err == null ? v(f, "status") : err);
		return r;
	}

	private Reply certAuth(Map<String, String> f, HttpExchange ex) throws Exception {
		String state = v(f, "state");
		String err = badRequest(f, state);
		if (err != null || state.isEmpty()) return html(403, page("Certificate sign-in", "The request is not valid: " + err));
		Map<String, String> r = new LinkedHashMap<>(Map.of("cn", "", "subject", "", "subject_key", "", "thumbprint", ""));
		X509Certificate c = null;
		try {
			c = (X509Certificate) ((HttpsExchange) ex).getSSLSession().getPeerCertificates()[0];
		} catch (SSLPeerUnverifiedException e) {
			// no certificate was presented
		}
		if (c == null) {
			r.put("status", "FAILED");
			r.put("auth_code", "CLIENT_CERTIFICATE_NOT_FOUND");
		} else {
			r.putAll(certInfo(c));
			boolean known = certs.values().stream().anyMatch(x -> x.get("thumbprint").equals(r.get("thumbprint")));
			r.put("status", known ? "SUCCESS" : "FAILED");
			r.put("auth_code", known ? "" : "CLIENT_CERTIFICATE_INVALID");
		}
		certAuths.put(state, r);
		note = "certauth " + r.get("status") + " " + r.get("cn");
		return html(200, page("Certificate sign-in", "SUCCESS".equals(r.get("status"))
				? "Certificate accepted: " + r.get("cn") : "Certificate not accepted: " + r.get("auth_code")));
	}

	private Map<String, Object> certAuthStatus(Map<String, String> f) {
		String state = v(f, "state");
		String err = badRequest(f, state);
		Map<String, String> s = certAuths.get(state);
		Map<String, Object> r = new LinkedHashMap<>();
		r.put("code", err == null ? "0" : "1");
		r.put("msg", err == null ? "" : err);
		r.put("status", err != null ? "FAILED" : s == null ? "PROCESSING" : s.get("status"));
		r.put("auth_code", err != null ? err : s == null ? "" : s.get("auth_code"));
		for (String k : new String[] {"cn", "subject", "subject_key", "thumbprint"}) r.put(k, s == null ? "" : s.get(k));
		return r;
	}

	private static Map<String, String> certInfo(X509Certificate c) throws Exception {
		Map<String, String> m = new HashMap<>();
		String subject = c.getSubjectX500Principal().getName();
		m.put("subject", subject);
		m.put("cn", "");
		for (Rdn rdn : new LdapName(subject).getRdns()) if ("CN".equalsIgnoreCase(rdn.getType())) m.put("cn", rdn.getValue().toString());
		m.put("thumbprint", hex(MessageDigest.getInstance("SHA-1").digest(c.getEncoded())).toUpperCase());
		byte[] ski = c.getExtensionValue("2.5.29.14");
		m.put("subject_key", ski == null ? "" : hex(Arrays.copyOfRange(ski, 4, 4 + ski[3])));
		return m;
	}

	private boolean hasCert(Map<String, Object> a, String thumbprint) {
		return certs.values().stream().anyMatch(c -> c.get("uid").equals(s(a, "uid")) && c.get("thumbprint").equals(thumbprint));
	}

	/* ---- password change and access log (NewAsync, XML) ---- */

	private String passChange(String domain, Map<String, String> f) {
		String op = v(f, "operator_unique_id");
		String err = badRequest(f, op);
		Map<String, Object> a = null;
		for (Map<String, Object> x : accounts) if (operatorId(x).equals(op)) a = x;
		String np = des(Cipher.DECRYPT_MODE, v(f, "new_password"));
		Map<String, String> out = new LinkedHashMap<>();
		String pe = err != null || a == null || np == null ? null : np.isEmpty() ? "PASSWORD_REQUIRED" : passwordChangeError(a, np);
		boolean ok = err == null && a != null && np != null && pe == null;
		if (ok) changePassword(a, np);
		out.put("PasswordChangeErrorCode", pe == null ? "" : pe);
		note = "password change " + op + " -> " + (ok ? "changed" : err != null ? err : pe != null ? pe : "unknown operator");
		return xml(ok ? "0" : "1", out);
	}

	private String accessLogEntry(String domain, Map<String, String> f) throws IOException {
		String uid = v(f, "uid");
		String err = badRequest(f, uid);
		Map<String, Object> a = account(uid, domain);
		boolean ok = err == null && a != null && operatorId(a).equals(v(f, "operator_unique_id"));
		if (ok) {
			StringBuilder b = new StringBuilder("ACCESS");
			for (String k : new String[] {"uid", "operator_unique_id", "access_date", "access_time", "method", "access_url",
					"query_string", "referrer", "http_status", "time_taken", "user_agent"}) b.append(' ').append(k).append('=').append(v(f, k));
			log(b.toString());
		}
		Map<String, String> out = new LinkedHashMap<>();
		out.put("AuthResult", ok ? "SUCCESS" : "FAILED");
		out.put("AuthErrorCode", ok ? "" : err != null ? err : "USER_NOT_FOUND");
		return xml(ok ? "0" : "1", out);
	}

	/* ---- the WS-Fed start page (sso_url) ---- */

	private Reply sso(String tenant, Map<String, String> f) throws IOException {
		String uid = aes(v(f, "uid")), token = aes(v(f, "authtoken"));
		Map<String, Object> a = null;
		for (Map<String, Object> x : accounts) if (s(x, "uid").equals(uid) && s(x, "tenant").equals(tenant)) a = x;
		String why = a == null ? "No such user in this tenant."
				: !res.get("application_id").equals(v(f, "appid")) ? "The application id is not valid."
				: !checkKey(uid, v(f, "ck")) ? "The check key is not valid."
				: token == null || !authToken(a, token) ? "The auth token is not valid."
				: "ACTIVE".equals(v(f, "athcc")) && !hasCert(a, v(f, "tp")) ? "The client certificate is not valid." : null;
		note = "sso " + uid + " -> " + (why == null ? "start page" : why);
		if (why != null) return html(403, page("Sign-in failed", why));
		String html = Files.readString(home.resolve("content/start.html"))
				.replace("@USER@", esc(userId(a))).replace("@TENANT@", esc(tenant));
		return html(200, html);
	}

	private boolean authToken(Map<String, Object> a, String token) {
		String[] p = token.split(":", 3);
		if (p.length != 3 || !p[0].equals(res.get("application_id"))) return false;
		boolean byPass = p[1].equals(res.getOrDefault("class_pass", p[1])) && p[2].equals(s(a, "password"));
		boolean byKey = p[1].equals(res.getOrDefault("class_acsk", p[1])) && devices.values().stream()
				.anyMatch(d -> d.get("uid").equals(s(a, "uid")) && "APPROVAL".equals(d.get("status")) && d.get("apply_key").equals(p[2]));
		return byPass || byKey;
	}

	/* ---- push registration (GAEClient) ---- */

	private Reply push(String tenant, String op, Map<String, String> f) {
		String id = v(f, "register_id");
		boolean tenantKnown = accounts.stream().anyMatch(a -> s(a, "tenant").equals(tenant));
		int status = 404;
		if (tenantKnown && !id.isEmpty()) {
			switch (op) {
				case "register_device":
					Map<String, String> r = new LinkedHashMap<>(f);
					r.put("tenant", tenant);
					pushes.put(id, r);
					status = 200;
					break;
				case "unregister_by_id":
					status = pushes.remove(id) != null ? 200 : 404;
					break;
				default:
			}
		}
		note = "push " + op + " " + tenant + " " + (id.length() > 12 ? id.substring(0, 12) + "..." : id) + " (" + pushes.size() + " registered)";
		return new Reply(status, "text/plain; charset=UTF-8", (status == 200 ? "OK" : "").getBytes(UTF_8));
	}

	/* ---- content files ---- */

	private Reply content(String name) throws IOException {
		Path p = home.resolve("content").resolve(name);
		if (!Files.isRegularFile(p)) return new Reply(404, "text/plain; charset=UTF-8", "not found".getBytes(UTF_8));
		String ext = name.substring(name.lastIndexOf('.') + 1);
		String type = Map.of("html", "text/html; charset=UTF-8", "png", "image/png", "pdf", "application/pdf",
				"txt", "text/plain; charset=UTF-8", "zip", "application/zip").getOrDefault(ext, "application/octet-stream");
		Reply r = new Reply(200, type, Files.readAllBytes(p));
		if (!ext.equals("html")) r.attachment = name;
		return r;
	}

	/** The content files behind HTTP Basic sign-in with an account's uid and password. */
	private Reply members(String name, HttpExchange ex) throws IOException {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth != null && auth.startsWith("Basic ")) {
			String[] up = new String(Base64.getDecoder().decode(auth.substring(6).trim()), UTF_8).split(":", 2);
			basicUsers.add(up[0]);
			note = "basic " + up[0];
			Map<String, Object> a = account(up[0], null);
			if (a != null && up.length == 2 && up[1].equals(s(a, "password"))) return content(name);
		}
		return html(401, page("Sign-in required", "Sign in with an account's address and password."));
	}

	/* ---- helpers ---- */

	/** appid and check key (MD5 of subject + GMT time + md5_key, within a few minutes either way). */
	private String badRequest(Map<String, String> f, String subject) {
		if (!res.get("application_id").equals(v(f, "appid"))) return "INVALID_APPLICATION_ID";
		return checkKey(subject, v(f, "ck")) ? null : "INVALID_CHECK_KEY";
	}

	private boolean checkKey(String subject, String ck) {
		Instant now = Instant.now();
		String key = res.get("md5_key");
		for (int m = -WINDOW_MINUTES; m <= WINDOW_MINUTES; m++) {
			if (md5(subject + MINUTE.format(now.plusSeconds(m * 60L)) + key).equals(ck)) return true;
		}
		for (int sec = -WINDOW_MINUTES * 60; sec <= WINDOW_MINUTES * 60; sec++) {
			if (md5(subject + SECOND.format(now.plusSeconds(sec)) + key).equals(ck)) return true;
		}
		return false;
	}

	private Map<String, Object> account(String uid, String domain) {
		for (Map<String, Object> a : accounts) {
			String d = s(a, "domain").isEmpty() ? after(s(a, "uid")) : s(a, "domain");
			if ((uid.equals(s(a, "uid")) || uid.equals(s(a, "user_id")))
					&& (domain == null || domain.equals(d) || domain.equals(after(userId(a))))) return a;
		}
		return null;
	}

	private static String after(String uid) {
		return uid.substring(uid.indexOf('@') + 1);
	}

	private static String userId(Map<String, Object> a) {
		return s(a, "user_id").isEmpty() ? s(a, "uid") : s(a, "user_id");
	}

	private static String operatorId(Map<String, Object> a) {
		return "op-" + md5(s(a, "tenant") + "/" + s(a, "uid")).substring(0, 16);
	}

	private static String s(Map<String, ?> m, String k) {
		Object o = m.get(k);
		return o == null ? "" : o.toString();
	}

	private static String v(Map<String, String> f, String k) {
		return f.getOrDefault(k, "");
	}

	private static Map<String, String> form(String s) {
		Map<String, String> m = new LinkedHashMap<>();
		if (s == null || s.isEmpty()) return m;
		for (String kv : s.split("&")) {
			int e = kv.indexOf('=');
			if (e > 0) m.put(URLDecoder.decode(kv.substring(0, e), UTF_8), URLDecoder.decode(kv.substring(e + 1), UTF_8));
		}
		return m;
	}

	private String des(int mode, String text) {
		try {
			byte[] k = res.get("des_key").getBytes(UTF_8);
			Cipher c = Cipher.getInstance("DES/CBC/PKCS5Padding");
			c.init(mode, new SecretKeySpec(k, "DES"), new IvParameterSpec(k));
			if (mode == Cipher.ENCRYPT_MODE) return Base64.getEncoder().encodeToString(c.doFinal(text.getBytes(UTF_8)));
			byte[] in = b64(text);
			return in == null ? null : new String(c.doFinal(in), UTF_8);
		} catch (GeneralSecurityException e) {
			return null;
		}
	}

	private String aes(String text) {
		try {
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(res.get("aes_key").getBytes(UTF_8), "AES"), new IvParameterSpec(new byte[16]));
			byte[] in = b64(text);
			return in == null ? null : new String(c.doFinal(in), UTF_8);
		} catch (GeneralSecurityException e) {
			return null;
		}
	}

	private static byte[] b64(String s) {
		try {
			return Base64.getMimeDecoder().decode(s.replace(' ', '+'));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	private static String md5(String s) {
		try {
			return hex(MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8)));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) sb.append(String.format("%02x", x & 0xff));
		return sb.toString();
	}

	private String token(int n) {
		String abc = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < n; i++) b.append(abc.charAt(random.nextInt(abc.length())));
		return b.toString();
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String xml(String returnCode, Map<String, String> result) {
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Response>\n<ReturnCode>")
				.append(returnCode).append("</ReturnCode>\n<Result>\n");
		for (Map.Entry<String, String> e : result.entrySet()) {
			b.append('<').append(e.getKey()).append('>').append(esc(e.getValue())).append("</").append(e.getKey()).append(">\n");
		}
		return b.append("</Result>\n</Response>\n").toString();
	}

	private static String page(String title, String text) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h1>"
				+ esc(title) + "</h1><p>" + esc(text) + "</p></body></html>";
	}

	private static Reply json(Map<String, Object> m) {
		return new Reply(200, "application/json; charset=UTF-8", Json.write(m).getBytes(UTF_8));
	}

	private static Reply xml(String s) {
		return new Reply(200, "text/xml; charset=UTF-8", s.getBytes(UTF_8));
	}

	private static Reply html(int status, String s) {
		return new Reply(status, "text/html; charset=UTF-8", s.getBytes(UTF_8));
	}

	private void log(String line) {
		try {
			Files.writeString(accessLog, Instant.now() + " " + line + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (IOException e) {
			System.err.println("stand-in: " + line);
		}
	}
}
