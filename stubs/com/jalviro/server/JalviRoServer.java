// The app's server replacement: a plain stand-in for the server the app calls (the code names only
// example hosts), on the JDK's own HttpsServer, with in-memory state. It serves every endpoint of
// the app's server protocol (../shared/server-protocol.md); the app finds it through the system property jalviro.server.
// Standalone: java stubs/com/jalviro/server/JalviRoServer.java [port]
package com.jalviro.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class JalviRoServer {
	public interface Carrier {
		void sms(String fromNumber, String toPhone, String body);
		void ring(String fromNumber, String toPhone);
	}

	/** the server's SMS number: verify codes come from it, one-key sign-up texts go to it */
	private static final String SMS_NUMBER = "10690000";
	/** the number the callback line rings the caller from */
	private static final String CALLBACK_NUMBER = "02566660000";
	/** the customer-service account, created at start */
	private static final String SERVICE_PHONE = "4006000000";
	/** yuan per minute; a power of two so that the app's float division gives whole minutes */
	private static final double RATE = 0.125;
	private static final int SIGN_MINUTES = 5;
	private static final String AREA_CODE = "010";
	private static final String STORE_PASS = "jalviro";

	private static class Account {
		String phone, password, sip, sippwd, subacc, token, areacode, channel, signDay;
		double a1, a2;
	}

	private static class Reply {
		int status = 200;
		String type = "text/plain; charset=utf-8";
		byte[] body;
		Map<String, String> headers = new LinkedHashMap<String, String>();
		Runnable after;
	}

	private HttpsServer server;
	private boolean verbose;
	private volatile Carrier carrier;
	private final SecureRandom random = new SecureRandom();
	private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	private final Map<String, String> codes = new HashMap<String, String>();
	private final Map<String, String> signUps = new HashMap<String, String>();
	private final Map<String, List<String[]>> smsQueue = new HashMap<String, List<String[]>>();
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private final Set<String> usedCards = new HashSet<String>();
	private final Set<String> usedFreeIds = new HashSet<String>();
	private final List<String[]> orders = new ArrayList<String[]>();
	private final List<String[]> feedbacks = new ArrayList<String[]>();
	private final List<String[]> exceptions = new ArrayList<String[]>();
	private final List<String[]> invites = new ArrayList<String[]>();
	private int nextSip = 80000001;

	public static JalviRoServer start(int port) throws Exception {
		JalviRoServer s = new JalviRoServer();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyFile())) {
			ks.load(in, STORE_PASS.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, STORE_PASS.toCharArray());
		// the first provider's TLS: the JDK's standalone, Conscrypt under Robolectric (the JDK's
		// own fails there, its EC groups meet Conscrypt's EC parameters)
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		s.server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		s.server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		s.server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "JalviRoServer");
			t.setDaemon(true);
			return t;
		}));
		s.server.createContext("/", s::handle);
		s.createAccount(SERVICE_PHONE, "JalviRo");
		s.server.start();
		return s;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public String getBaseUrl() {
		return "https://127.0.0.1:" + getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	public void setCarrier(Carrier c) {
		carrier = c;
	}

	/** phone -> the server's SMS number: a one-key sign-up text names its req_id */
	public void receiveSms(String fromPhone, String toNumber, String body) {
		synchronized (this) {
			if (!SMS_NUMBER.equals(toNumber) || body == null)
				return;
			for (Map.Entry<String, String> e : signUps.entrySet()) {
				if (body.contains(e.getKey()))
					e.setValue(phoneOf(fromPhone));
			}
		}
	}

	/** points javax.net.ssl.trustStore at a store holding only this server's certificate */
	public static void trustItself() throws Exception {
		File trust = new File(keyFile().getParentFile(), "trust.p12");
		if (!trust.exists()) {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(keyFile())) {
				ks.load(in, STORE_PASS.toCharArray());
			}
			KeyStore ts = KeyStore.getInstance("PKCS12");
			ts.load(null, null);
			ts.setCertificateEntry("jalviro", ks.getCertificate("jalviro"));
			File tmp = File.createTempFile("trust", ".p12", trust.getParentFile());
			try (OutputStream out = new FileOutputStream(tmp)) {
				ts.store(out, STORE_PASS.toCharArray());
			}
			Files.move(tmp.toPath(), trust.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		}
		System.setProperty("javax.net.ssl.trustStore", trust.getAbsolutePath());
		System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASS);
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
	}

	/** the self-signed key for 127.0.0.1/localhost, made once by the JDK's keytool */
	private static synchronized File keyFile() throws Exception {
		File dir = new File(System.getProperty("jalviro.server.keys", System.getProperty("java.io.tmpdir") + "/jalviro-server"));
		File key = new File(dir, "server.p12");
		if (key.exists())
			return key;
		dir.mkdirs();
		File tmp = new File(dir, "server-" + System.nanoTime() + ".p12");
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", tmp.getPath(),
				"-storetype", "PKCS12", "-storepass", STORE_PASS, "-keypass", STORE_PASS, "-alias", "jalviro", "-keyalg", "RSA",
				"-keysize", "2048", "-validity", "3650", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost")
				.redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		if (p.waitFor() != 0)
			throw new IllegalStateException("keytool failed: " + out);
		try {
			Files.move(tmp.toPath(), key.toPath(), StandardCopyOption.ATOMIC_MOVE);
		} catch (Exception e) {
			tmp.delete();
		}
		return key;
	}

	public static void main(String[] args) throws Exception {
		JalviRoServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
		s.verbose = true;
		s.setCarrier(new Carrier() {
			public void sms(String fromNumber, String toPhone, String body) {
				System.out.println("SMS " + fromNumber + " -> " + toPhone + ": " + body);
			}

			public void ring(String fromNumber, String toPhone) {
				System.out.println("RING " + fromNumber + " -> " + toPhone);
			}
		});
		trustItself();
		System.out.println("JalviRo server at " + s.getBaseUrl());
		System.out.println("app setting: -Djalviro.server=" + s.getBaseUrl().substring(0, s.getBaseUrl().length() - 1)
				+ " -Djalviro.alipay.check=" + s.getBaseUrl() + "alipay/x.htm");
		System.out.println("trust store: -Djavax.net.ssl.trustStore=" + System.getProperty("javax.net.ssl.trustStore")
				+ " -Djavax.net.ssl.trustStorePassword=" + STORE_PASS + " -Djavax.net.ssl.trustStoreType=PKCS12");
	}

	/*********************************************************
	 * transport
	 *********************************************************/

	private void handle(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getPath().replaceAll("/+", "/").replaceAll("^/|/$", "");
			byte[] body = ex.getRequestBody().readAllBytes();
			Reply r;
			synchronized (this) {
				r = serve(path, ex.getRequestURI().getQuery(), ex.getRequestHeaders().getFirst("Content-Type"), body);
			}
			if (verbose)
				System.out.println(ex.getRequestMethod() + " /" + path + " -> " + r.status);
			ex.getResponseHeaders().set("Content-Type", r.type);
			for (Map.Entry<String, String> h : r.headers.entrySet())
				ex.getResponseHeaders().set(h.getKey(), h.getValue());
			ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(r.body);
			}
			if (r.after != null)
				r.after.run();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ex.close();
		}
	}

	private static Reply text(String s) {
		Reply r = new Reply();
		r.body = s.getBytes(StandardCharsets.UTF_8);
		return r;
	}

	private static Reply html(String s) {
		Reply r = text(s);
		r.type = "text/html; charset=utf-8";
		return r;
	}

	private static Reply b64(Map<String, Object> m) {
		return text(Base64.getMimeEncoder(76, new byte[] { '\n' }).encodeToString(json(m).getBytes(StandardCharsets.UTF_8)));
	}

	private static Reply notFound() {
		Reply r = text("not found");
		r.status = 404;
		return r;
	}

	private static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	/** request body B64: Base64 (any line breaks) of a flat JSON object */
	private static Map<String, List<String>> fromB64(byte[] body) {
		try {
			return fromJson(new String(Base64.getMimeDecoder().decode(body), StandardCharsets.UTF_8));
		} catch (Exception e) {
			return new HashMap<String, List<String>>();
		}
	}

	/** request body FORM: k=v&... with URL-encoded values */
	private static Map<String, List<String>> fromForm(String s) {
		Map<String, List<String>> m = new HashMap<String, List<String>>();
		if (s == null)
			return m;
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0)
				m.computeIfAbsent(kv.substring(0, i), k -> new ArrayList<String>())
						.add(URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
		}
		return m;
	}

	private static String get(Map<String, List<String>> m, String key) {
		List<String> l = m.get(key);
		return l == null || l.isEmpty() ? "" : l.get(0);
	}

	/** a flat JSON object: values are strings, numbers, literals or arrays of them (kept as text) */
	private static Map<String, List<String>> fromJson(String s) {
		Map<String, List<String>> m = new LinkedHashMap<String, List<String>>();
		int[] pos = { s.indexOf('{') + 1 };
		while (true) {
			skip(s, pos);
			if (pos[0] >= s.length() || s.charAt(pos[0]) == '}')
				return m;
			String key = jsonString(s, pos);
			skip(s, pos);
			pos[0]++; // ':'
			List<String> values = new ArrayList<String>();
			jsonValue(s, pos, values);
			m.put(key, values);
			skip(s, pos);
			if (pos[0] < s.length() && s.charAt(pos[0]) == ',')
				pos[0]++;
		}
	}

	private static void skip(String s, int[] pos) {
		while (pos[0] < s.length() && Character.isWhitespace(s.charAt(pos[0])))
			pos[0]++;
	}

	private static void jsonValue(String s, int[] pos, List<String> values) {
		skip(s, pos);
		char c = s.charAt(pos[0]);
		if (c == '"') {
			values.add(jsonString(s, pos));
		} else if (c == '[') {
			pos[0]++;
			while (true) {
				skip(s, pos);
				if (s.charAt(pos[0]) == ']') {
					pos[0]++;
					return;
				}
				jsonValue(s, pos, values);
				skip(s, pos);
				if (s.charAt(pos[0]) == ',')
					pos[0]++;
			}
		} else {
			int b = pos[0];
			while (pos[0] < s.length() && ",]}".indexOf(s.charAt(pos[0])) < 0 && !Character.isWhitespace(s.charAt(pos[0])))
				pos[0]++;
			values.add(s.substring(b, pos[0]));
		}
	}

	private static String jsonString(String s, int[] pos) {
		StringBuilder b = new StringBuilder();
		pos[0]++; // '"'
		while (true) {
			char c = s.charAt(pos[0]++);
			if (c == '"')
				return b.toString();
			if (c == '\\') {
				c = s.charAt(pos[0]++);
				if (c == 'u') {
					b.append((char) Integer.parseInt(s.substring(pos[0], pos[0] + 4), 16));
					pos[0] += 4;
				} else {
					b.append(c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c);
				}
			} else {
				b.append(c);
			}
		}
	}

	/** writes a flat JSON object; non-ASCII characters as \\u escapes */
	private static String json(Map<String, Object> m) {
		StringBuilder b = new StringBuilder("{");
		for (Map.Entry<String, Object> e : m.entrySet()) {
			if (b.length() > 1)
				b.append(',');
			quote(e.getKey(), b);
			b.append(':');
			jsonValue(e.getValue(), b);
		}
		return b.append('}').toString();
	}

	private static void jsonValue(Object v, StringBuilder b) {
		if (v instanceof List<?>) {
			b.append('[');
			List<?> l = (List<?>) v;
			for (int i = 0; i < l.size(); i++) {
				if (i > 0)
					b.append(',');
				jsonValue(l.get(i), b);
			}
			b.append(']');
		} else if (v instanceof Number) {
			b.append(v);
		} else {
			quote(String.valueOf(v), b);
		}
	}

	private static void quote(String s, StringBuilder b) {
		b.append('"');
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\')
				b.append('\\').append(c);
			else if (c < 0x20 || c > 0x7e)
				b.append(String.format("\\u%04x", (int) c));
			else
				b.append(c);
		}
		b.append('"');
	}

	/*********************************************************
	 * state helpers
	 *********************************************************/

	/** 13812345678 from +86 138-1234-5678, 0086..., 86... */
	private static String phoneOf(String s) {
		String d = s == null ? "" : s.replaceAll("[^0-9]", "");
		if (d.startsWith("0086"))
			d = d.substring(4);
		else if (d.startsWith("86") && d.length() == 13)
			d = d.substring(2);
		return d;
	}

	private String digits(int n) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < n; i++)
			b.append(random.nextInt(10));
		return b.toString();
	}

	private Account createAccount(String phone, String channel) {
		Account a = new Account();
		a.phone = phone;
		a.sip = Integer.toString(nextSip++);
		a.sippwd = digits(8);
		a.password = digits(6);
		a.subacc = "sub" + a.sip;
		a.areacode = AREA_CODE;
		a.channel = channel;
		accounts.put(phone, a);
		return a;
	}

	/** the account whose current login token this is, or null */
	private Account authed(String phone, String token) {
		Account a = accounts.get(phoneOf(phone));
		return a != null && a.token != null && a.token.equals(token) ? a : null;
	}

	private static double minutes(double money) {
		return money / RATE;
	}

	private static String md5(String s) throws Exception {
		StringBuilder b = new StringBuilder();
		for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
			b.append(String.format("%02x", x));
		return b.toString();
	}

	/*********************************************************
	 * endpoints
	 *********************************************************/

	private Reply serve(String path, String query, String contentType, byte[] body) throws Exception {
		String raw = new String(body, StandardCharsets.UTF_8);
		switch (path) {
		case "mains.php":
			return config();
		case "login.php":
			return login(fromB64(body));
		case "verifycode.php":
			return verifyCode(fromB64(body));
		case "register.php":
			return register(fromB64(body));
		case "register_sms.php":
			return registerSms(fromForm(raw));
		case "register_info.php":
			return registerInfo(fromB64(body));
		case "balance.php":
			return balance(fromB64(body));
		case "sign.php":
			return sign(fromB64(body));
		case "free_upload.php":
			return freeUpload(fromB64(body));
		case "CallBack":
			return callBack(fromForm(raw));
		case "MobileCardCharge":
			return cardCharge(fromForm(raw));
		case "pay_channel.php":
			return b64(map("channel_name", Arrays.asList("移动充值卡", "联通充值卡", "电信充值卡"),
					"channel_id", Arrays.asList("SZX", "UNICOM", "TELECOM"), "group_id", Arrays.asList(1, 0, 2),
					"select_value", Arrays.asList(1, 1, 1)));
		case "alipay/alipay_item.php":
			return b64(map("item", Arrays.asList("充值30元", "充值50元", "充值100元"), "money", Arrays.asList(30.0, 50.0, 100.0),
					"desc", Arrays.asList("可通话" + (int) minutes(30) + "分钟", "可通话" + (int) minutes(50) + "分钟",
							"可通话" + (int) minutes(100) + "分钟"),
					"item_id", Arrays.asList(1, 2, 3), "default", 0, "web", Integer.getInteger("jalviro.server.alipayweb", 0)));
		case "alipay/alipay_request.php":
			return alipayOrder(fromB64(body));
		case "alipay/alipay_web.php":
			return alipayPage(fromForm(query));
		case "alipay/x.htm": // plain stand-in for Alipay's installer update check: the asset's installer is the newest there is
			return text("{\"needUpdate\":\"false\"}");
		case "tip.php":
			return b64(map("tip_id", Arrays.asList(1, 2), "tip_title", Arrays.asList("签到送时长", "回拨更省钱"),
					"tip_content", Arrays.asList("每天签到可获赠" + SIGN_MINUTES + "分钟免费通话", "网络不好时可选回拨，接听来电即可通话")));
		case "jalviro_contact.php": {
			Account s = accounts.get(SERVICE_PHONE);
			return b64(map("name", "JalviRo客服", "phone", Arrays.asList(s.phone), "sip", Arrays.asList(s.sip)));
		}
		case "sipget.php":
			return sipGet(fromJson(raw));
		case "invite_info.php": {
			Map<String, List<String>> m = fromB64(body);
			for (String p : m.getOrDefault("invite_phone", new ArrayList<String>()))
				invites.add(new String[] { get(m, "phone"), p });
			return b64(map("result", 0));
		}
		case "checkupdate.php":
			return checkUpdate(fromB64(body));
		case "smspull.php":
			return smsPull(fromB64(body));
		case "smspush_ex.php":
			return smsPush(fromForm(raw));
		case "exception.php": {
			Map<String, List<String>> m = fromForm(raw);
			exceptions.add(new String[] { get(m, "phone"), get(m, "exception"), get(m, "mobileinfo"), get(m, "version") });
			return b64(map("result", 0));
		}
		case "feedback.php": {
			Map<String, List<String>> m = fromForm(raw);
			if (get(m, "content").trim().isEmpty())
				return text("feed_fail");
			feedbacks.add(new String[] { get(m, "phone"), get(m, "content") });
			return text("feed_ok");
		}
		case "backcontacts.php":
			return backup(contentType, body);
		case "restorecontacts.php":
			return restore(fromB64(body));
		case "help.php":
			return help(get(fromForm(query), "help"));
		case "d.php":
			return apk();
		default:
			return notFound();
		}
	}

	private Reply config() {
		String base = getBaseUrl();
		Map<String, Object> m = map("loginServer", base + "login.php", "verifyCodeServer", base + "verifycode.php",
				"registerServer", base + "register.php", "registerSmsInfoServer", base + "register_sms.php",
				"registerInfoServer", base + "register_info.php", "balanceServer", base + "balance.php",
				"signServer", base + "sign.php", "freeUpload", base + "free_upload.php",
				"callBackServer", base + "CallBack/", "rechargeServer", base + "MobileCardCharge/",
				"payChannel", base + "pay_channel.php", "alipayItemServer", base + "alipay/alipay_item.php",
				"alipayServer", base + "alipay/alipay_request.php", "tipServer", base + "tip.php",
				"jalviroContactServer", base + "jalviro_contact.php", "sipSynchronizedServer", base + "sipget.php",
				"inviteInfoServer", base + "invite_info.php", "checkUpdateServer", base + "checkupdate.php",
				"smsPullServer", base + "smspull.php", "smsPushServer", base + "smspush_ex.php",
				"exceptionServer", base + "exception.php", "feedBackServer", base + "feedback.php",
				"backServer", base + "backcontacts.php", "restoreServer", base + "restorecontacts.php",
				"helpURL", base + "help.php", "downloadServer", base + "d.php");
		m.put("sipServer", "127.0.0.1");
		m.put("sipPort", 5060);
		m.put("freeEnable", 1);
		m.put("invitePresent", 10);
		m.put("oneKeyActivate", 1);
		return b64(m);
	}

	/** upgrade_type from the setting jalviro.server.upgrade (0 none, 1 optional, 2 forced) */
	private Map<String, Object> upgrade() {
		int type = Integer.getInteger("jalviro.server.upgrade", 0);
		return map("upgrade_type", type, "upgrade_message", type == 0 ? "" : "发现新版本，是否更新？",
				"upgrade_url", type == 0 ? "" : getBaseUrl() + "d.php");
	}

	private Reply login(Map<String, List<String>> m) {
		Account a = accounts.get(phoneOf(get(m, "id")));
		if (a == null)
			return b64(map("status", 3));
		if (!a.password.equals(get(m, "ppx")))
			return b64(map("status", 4));
		a.token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
		Map<String, Object> r = map("status", 0, "sub_account", a.subacc, "authen_token", a.token);
		r.putAll(upgrade());
		r.putAll(map("sipId", a.sip, "sipPwd", a.sippwd, "sipServer", "127.0.0.1", "sipPort", 5060, "enableVideo", 0,
				"enableSharpKey", 1, "enableStarKey", 1,
				"energy_saving_mode_name", Arrays.asList("最省电模式", "一般模式", "最灵敏模式"),
				"energy_saving_mode_wifi", Arrays.asList(481, 241, 91), "energy_saving_mode_3g", Arrays.asList(481, 121, 16),
				"enable_set_send_caller", Integer.getInteger("jalviro.server.sendcaller", 0), "jalviro_service_begin", 900, "jalviro_service_end", 1200));
		return b64(r);
	}

	private Reply verifyCode(Map<String, List<String>> m) {
		final String phone = phoneOf(get(m, "phone"));
		if (phone.length() != 11)
			return b64(map("result", 6));
		final String code = digits(6);
		codes.put(phone, code);
		Reply r = b64(map("result", 0));
		final Carrier c = carrier;
		if (c != null)
			r.after = () -> c.sms(SMS_NUMBER, phone, "欢迎注册JalviRo，您的验证码是" + code + "。请勿泄露。");
		return r;
	}

	private Reply register(Map<String, List<String>> m) {
		String phone = phoneOf(get(m, "phone"));
		String code = codes.get(phone);
		if (code == null || !code.equals(get(m, "code")))
			return b64(map("result", 6));
		codes.remove(phone);
		Account a = accounts.get(phone);
		if (a == null)
			a = createAccount(phone, get(m, "channel"));
		return b64(map("result", 0, "phone", a.phone, "sip", a.sip, "password", a.password, "sippwd", a.sippwd,
				"areacode", a.areacode));
	}

	private Reply registerSms(Map<String, List<String>> m) {
		String id = get(m, "req_id");
		if (id.isEmpty())
			return b64(map("result", 6));
		signUps.put(id, "");
		return b64(map("result", 0, "smsNo", SMS_NUMBER, "smsContent", "JalviRo注册 " + id));
	}

	private Reply registerInfo(Map<String, List<String>> m) {
		String phone = signUps.get(get(m, "req_id"));
		if (phone == null)
			return b64(map("result", 6));
		if (phone.isEmpty())
			return b64(map("result", 1));
		signUps.remove(get(m, "req_id"));
		String code = digits(6);
		codes.put(phone, code);
		return b64(map("result", 0, "phone", phone, "code", code));
	}

	private Reply balance(Map<String, List<String>> m) {
		Account a = authed(get(m, "phone"), get(m, "token"));
		if (a == null)
			return b64(map("result", 2));
		return b64(map("result", 0, "a1", a.a1, "a2", a.a2, "rate", RATE, "time", (int) minutes(a.a1 + a.a2)));
	}

	private Reply sign(Map<String, List<String>> m) {
		Account a = authed(get(m, "phone"), get(m, "token"));
		if (a == null)
			return b64(map("result", 2));
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		if (today.equals(a.signDay))
			return b64(map("result", 1));
		a.signDay = today;
		a.a2 += SIGN_MINUTES * RATE;
		return b64(map("result", 0, "value", SIGN_MINUTES, "scale", 1));
	}

	/** sign = Base64(MD5hex("phone:P|subacc:S|token:T|time:N|id:U")), as data/MySecurity makes it */
	private Reply freeUpload(Map<String, List<String>> m) throws Exception {
		Account a = accounts.get(phoneOf(get(m, "phone")));
		String id = get(m, "id");
		int time;
		try {
			time = Integer.parseInt(get(m, "time"));
		} catch (NumberFormatException e) {
			return b64(map("result", 6));
		}
		if (a == null || a.token == null || time <= 0 || usedFreeIds.contains(id))
			return b64(map("result", 6));
		String expected = md5("phone:" + a.phone + "|subacc:" + a.subacc + "|token:" + a.token + "|time:" + time + "|id:" + id);
		String given;
		try {
			given = new String(Base64.getMimeDecoder().decode(get(m, "sign")), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			given = "";
		}
		if (!expected.equalsIgnoreCase(given))
			return b64(map("result", 6));
		usedFreeIds.add(id);
		a.a2 += time * RATE;
		return b64(map("result", 0, "time", time));
	}

	private Reply callBack(Map<String, List<String>> m) {
		final String phone = phoneOf(get(m, "caller"));
		Account a = accounts.get(phone);
		if (a == null || !a.subacc.equals(get(m, "subaccount")) || a.token == null || !a.token.equals(get(m, "token")))
			return text("认证失败，请重新登录");
		if (get(m, "called").replaceAll("[^0-9]", "").isEmpty())
			return text("被叫号码错误");
		if (a.a1 + a.a2 <= 0)
			return text("您的余额不足，请充值后再拨打");
		Reply r = text("0");
		final Carrier c = carrier;
		if (c != null)
			r.after = () -> c.ring(CALLBACK_NUMBER, phone);
		return r;
	}

	/** a well-formed card: digits of the operator's lengths, a face value the app offers, not used before */
	private Reply cardCharge(Map<String, List<String>> m) {
		Account a = accounts.get(phoneOf(get(m, "userid")));
		if (a == null || !a.sip.equals(get(m, "sipid")))
			return text("充值失败：用户不存在");
		String num = get(m, "cardnum"), pwd = get(m, "cardpwd"), type = get(m, "cardtype");
		int[] len = "SZX".equals(type) ? new int[] { 17, 18 } : "UNICOM".equals(type) ? new int[] { 15, 19 }
				: "TELECOM".equals(type) ? new int[] { 19, 18 } : null;
		if (len == null)
			return text("充值失败：不支持的充值卡类型");
		if (!num.matches("[0-9]{" + len[0] + "}") || !pwd.matches("[0-9]{" + len[1] + "}"))
			return text("充值失败：卡号或密码错误");
		int amount;
		try {
			amount = Integer.parseInt(get(m, "cardamount"));
		} catch (NumberFormatException e) {
			return text("充值失败：面值错误");
		}
		if (!Arrays.asList(10, 20, 30, 50, 100, 200, 300, 500).contains(amount))
			return text("充值失败：面值错误");
		if (!usedCards.add(type + num))
			return text("充值失败：该卡已被使用");
		a.a1 += amount;
		return text("充值成功，" + amount + "元已到账");
	}

	private Reply alipayOrder(Map<String, List<String>> m) {
		Account a = accounts.get(phoneOf(get(m, "user_id")));
		double amount;
		try {
			amount = Double.parseDouble(get(m, "pay_amount"));
		} catch (NumberFormatException e) {
			return b64(map("result", 6));
		}
		if (a == null || amount <= 0)
			return b64(map("result", 6));
		String no = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + digits(4);
		String fee = String.format("%.2f", amount);
		orders.add(new String[] { no, a.phone, fee, get(m, "item_id") });
		if (!"0".equals(get(m, "pay_mode")) && !get(m, "pay_mode").isEmpty())
			return b64(map("result", 0, "url", getBaseUrl() + "alipay/alipay_web.php?order=" + no));
		String data = "partner=\"jalviro\"&seller=\"pay@jalviro\"&out_trade_no=\"" + no + "\"&subject=\"JalviRo充值\"&body=\""
				+ a.phone + "充值" + fee + "元\"&total_fee=\"" + fee + "\"";
		return b64(map("result", 0, "data", data, "rate", RATE));
	}

	private Reply alipayPage(Map<String, List<String>> m) {
		for (String[] o : orders) {
			if (o[0].equals(get(m, "order")))
				return html("<html><head><meta charset=\"utf-8\"><title>支付宝充值</title></head><body><h3>订单 " + o[0]
						+ "</h3><p>账号 " + o[1] + "，金额 " + o[2] + " 元，未支付</p></body></html>");
		}
		return notFound();
	}

	private Reply sipGet(Map<String, List<String>> m) {
		List<String> phones = new ArrayList<String>(), sips = new ArrayList<String>();
		for (String p : m.getOrDefault("phone", new ArrayList<String>())) {
			Account a = accounts.get(phoneOf(p));
			if (a != null) {
				phones.add(p);
				sips.add(a.sip);
			}
		}
		return text(json(map("phone", phones, "sip", sips)));
	}

	private Reply checkUpdate(Map<String, List<String>> m) {
		if (authed(get(m, "phone"), get(m, "token")) == null)
			return b64(map("result", 2, "upgrade_type", 0));
		return b64(upgrade());
	}

	private Reply smsPull(Map<String, List<String>> m) {
		Account a = authed(get(m, "phone"), get(m, "token"));
		if (a == null)
			return b64(map("result", 2));
		List<String> from = new ArrayList<String>(), contents = new ArrayList<String>();
		List<String[]> q = smsQueue.remove(a.phone);
		if (q != null) {
			for (String[] s : q) {
				from.add(s[0]);
				contents.add(s[1]);
			}
		}
		return b64(map("result", 0, "from_phones", from, "sms_contents", contents));
	}

	private Reply smsPush(Map<String, List<String>> m) {
		Account a = authed(get(m, "from_phone"), get(m, "token"));
		String to = phoneOf(get(m, "to_phone"));
		if (a == null)
			return b64(map("result", 2));
		if (to.isEmpty())
			return b64(map("result", 6));
		smsQueue.computeIfAbsent(to, k -> new ArrayList<String[]>()).add(new String[] { a.phone, get(m, "sms_content") });
		return b64(map("result", 0));
	}

	/** multipart: mydata = B64 {phone,token,filename}, myfile = the file */
	private Reply backup(String contentType, byte[] body) {
		int bi = contentType == null ? -1 : contentType.indexOf("boundary=");
		if (bi < 0)
			return text("fail");
		String boundary = "--" + contentType.substring(bi + 9).trim();
		String all = new String(body, StandardCharsets.ISO_8859_1);
		Map<String, List<String>> data = null;
		byte[] file = null;
		int at = all.indexOf(boundary);
		while (at >= 0) {
			int head = at + boundary.length();
			int next = all.indexOf("\r\n" + boundary, head);
			int start = all.indexOf("\r\n\r\n", head);
			if (next < 0 || start < 0 || start > next)
				break;
			String headers = all.substring(head, start);
			byte[] content = Arrays.copyOfRange(body, start + 4, next);
			if (headers.contains("name=\"mydata\""))
				data = fromB64(content);
			else if (headers.contains("name=\"myfile\""))
				file = content;
			at = next + 2;
		}
		if (data == null || file == null)
			return text("fail");
		Account a = authed(get(data, "phone"), get(data, "token"));
		if (a == null || get(data, "filename").isEmpty())
			return text("fail");
		files.put(a.phone + "/" + get(data, "filename"), file);
		return text("success");
	}

	private Reply restore(Map<String, List<String>> m) {
		Account a = authed(get(m, "phone"), get(m, "token"));
		if (a == null)
			return text("fail");
		String name = get(m, "filename");
		byte[] file = files.get(a.phone + "/" + name);
		if (file == null)
			return text("no file");
		Reply r = new Reply();
		r.type = "application/octet-stream";
		r.body = file;
		r.headers.put("G4Next-Label", name);
		r.headers.put("Accept-Length", Integer.toString(file.length));
		return r;
	}

	private static final String[][] HELP = { { "0", "拨号与通话记录", "在拨号盘输入号码后选择网络电话或回拨；通话记录按时间排列，点击可回拨。" },
			{ "1", "联系人", "联系人来自手机通讯录，可在设置中备份到服务器并随时恢复。" },
			{ "2", "短信", "发给JalviRo用户的短信经网络送达，不收短信费。" },
			{ "3", "充值", "支持手机充值卡、支付宝、银行卡和信用卡充值，每天签到还可获赠免费时长。" },
			{ "10", "银行卡充值教程", "选择银行卡充值，选定充值金额后按页面提示填写卡号完成支付。" },
			{ "11", "支付宝充值教程", "选择支付宝充值，选定充值金额后在支付宝中确认付款。" },
			{ "12", "信用卡充值教程", "选择信用卡充值，选定充值金额后按页面提示填写信用卡信息完成支付。" } };

	private Reply help(String id) {
		StringBuilder b = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>帮助中心</title></head><body>");
		if (id.isEmpty()) {
			b.append("<h3>帮助中心</h3><ul>");
			for (String[] h : HELP)
				b.append("<li><a href=\"?help=").append(h[0]).append("\">").append(h[1]).append("</a></li>");
			return html(b.append("</ul></body></html>").toString());
		}
		for (String[] h : HELP) {
			if (h[0].equals(id))
				return html(b.append("<h3>").append(h[1]).append("</h3><p>").append(h[2]).append("</p></body></html>").toString());
		}
		return notFound();
	}

	/** the APK named by the setting jalviro.server.apk (default: the build's resource package) */
	private Reply apk() throws Exception {
		File f = new File(System.getProperty("jalviro.server.apk", "target/resources.ap_"));
		if (!f.isFile())
			return notFound();
		Reply r = new Reply();
		r.type = "application/vnd.android.package-archive";
		r.body = Files.readAllBytes(f.toPath());
		return r;
	}
}
