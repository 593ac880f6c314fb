package com.selvono.standin;

import com.selvono.msgsync.util.AESOperator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptSubscribeMessage;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stand-in for the app's servers, for tests and local runs: the app host (/mxm) and the IM host
 * (/mchl/jsse) over HTTPS on 127.0.0.1, and an embedded Moquette broker that carries the pushes
 * (/push/&lt;appKey&gt;/u/&lt;userId&gt;, /push/&lt;appKey&gt;/g/&lt;groupId&gt;). All data is kept in
 * memory, seeded from /seed.json; web packages are zipped from /web/&lt;name&gt;/ on request.
 * Bodies carrying the header X-xSimple-EM: AEM (except raw file uploads) are decrypted, and POST
 * replies to them encrypted, with the app's own AESOperator.
 */
public class StandInServer {

	private static volatile String em = "AEM";
	private static volatile StandInServer current;

	/** What /server/info answers as "EM": "AEM" (default) or "" for plain transport. */
	public static void setEm(String value) {
		em = value;
	}

	/** The last SMS code issued for this phone number by the running server, or null. */
	public static String lastSmsCode(String phoneNo) {
		StandInServer s = current;
		return s == null ? null : s.sms.get(phoneNo);
	}

	public static StandInServer start(int httpsPort, int mqttPort) throws Exception {
		return current = new StandInServer(httpsPort, mqttPort);
	}

	public static void main(String[] args) throws Exception {
		StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 17788,
				args.length > 1 ? Integer.parseInt(args[1]) : 17782);
		System.out.println("host_key=127.0.0.1:" + s.httpsPort() + "/mxm");
		System.out.println("mchl_host_key=127.0.0.1:" + s.httpsPort() + "/mchl/jsse");
		System.out.println("log_upload_key=https://127.0.0.1:" + s.httpsPort() + "/mxm/cloud/client/mobileFileManager");
		System.out.println("app_download_host_key=https://127.0.0.1:" + s.httpsPort() + "/mxm");
		System.out.println("mqtt_server_key=tcp://127.0.0.1:" + s.mqttPort());
	}

	record Blob(String type, byte[] data) {
	}

	static final class Group {
		String id, name, owner, remark;
		int type; // 1 fixed group, 2 discussion group
		final Set<String> members = new LinkedHashSet<>(), applicants = new LinkedHashSet<>();
	}

	static final class Req {
		String method, tail, user, token, base;
		JSONObject in = new JSONObject();
		byte[] raw;
		String ctype;
		HttpExchange ex;

		String s(String key) {
			return in.optString(key, "");
		}
	}

	interface Route {
		Object handle(Req r) throws Exception;
	}

	private final HttpsServer https;
	/** Plain HTTP too: the app takes a native app's address as a full URL only when it starts with "http://". */
	private final HttpServer http;
	private final ExecutorService pool;
	private Server broker;
	private final Properties brokerConfig = new Properties();
	private final int mqttPort;
	private final Path webRoot;
	private final SecureRandom random = new SecureRandom();
	private final Map<String, Object[]> routes = new LinkedHashMap<>();

	private final JSONObject seed;
	private final String appKey;
	private JSONObject release;
	private long clock;
	private int groupSeq = 500, recordSeq;
	private final Map<String, JSONObject> users = new LinkedHashMap<>(), orgs = new LinkedHashMap<>(),
			devices = new HashMap<>(), msgs = new HashMap<>();
	private final Map<String, Long> deleted = new LinkedHashMap<>();
	private final Map<String, Group> groups = new LinkedHashMap<>();
	private final Map<String, Set<String>> contacts = new HashMap<>(), subs = new HashMap<>(), friendAsks = new HashMap<>();
	private final Map<String, String> sessions = new HashMap<>(), codes = new HashMap<>(), sms = new HashMap<>();
	private final Map<String, byte[]> photos = new HashMap<>();
	private final Map<String, Blob> files = new HashMap<>();
	private final List<JSONObject> records = new ArrayList<>();
	private final Set<String> topics = ConcurrentHashMap.newKeySet();

	private StandInServer(int httpsPort, int mqttPort) throws Exception {
		try (InputStream in = StandInServer.class.getResourceAsStream("/seed.json")) {
			seed = new JSONObject(new String(in.readAllBytes(), UTF_8));
		}
		webRoot = Paths.get(StandInServer.class.getResource("/web").toURI());
		appKey = seed.getString("appKey");
		release = seed.getJSONObject("release");
		for (JSONObject o : list(seed.getJSONArray("orgs"))) orgs.put(o.getString("id"), o);
		for (JSONObject u : list(seed.getJSONArray("users"))) {
			users.put(u.getString("id"), new JSONObject(u.toString()).put("updated", tick()));
		}
		for (JSONObject g : list(seed.getJSONArray("groups"))) {
			Group x = new Group();
			x.id = g.getString("id");
			x.name = g.getString("name");
			x.type = g.getInt("type");
			x.owner = g.getString("owner");
			x.remark = g.getString("remark");
			for (int i = 0; i < g.getJSONArray("members").length(); i++) {
				x.members.add(g.getJSONArray("members").getString(i));
			}
			groups.put(x.id, x);
		}
		for (String key : new String[] { "contacts", "subscriptions" }) {
			JSONObject m = seed.getJSONObject(key);
			for (String uid : m.keySet()) {
				Set<String> set = new LinkedHashSet<>();
				for (int i = 0; i < m.getJSONArray(uid).length(); i++) set.add(m.getJSONArray(uid).getString(i));
				(key.equals("contacts") ? contacts : subs).put(uid, set);
			}
		}
		routes();

		if (mqttPort == 0) {
			try (ServerSocket free = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"))) {
				mqttPort = free.getLocalPort();
			}
		}
		brokerConfig.setProperty("host", "127.0.0.1");
		brokerConfig.setProperty("port", String.valueOf(mqttPort));
		brokerConfig.setProperty("allow_anonymous", "true");
		brokerConfig.setProperty("telemetry_enabled", "false");
		brokerConfig.setProperty("persistence_enabled", "false");
		startBroker();
		this.mqttPort = mqttPort;

		char[] pwd = "changeit".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = StandInServer.class.getResourceAsStream("/server.p12")) {
			ks.load(in, pwd);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pwd);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), httpsPort), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", this::serve);
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "standin-https");
			t.setDaemon(true);
			return t;
		});
		https.setExecutor(pool);
		https.start();
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		http.createContext("/", this::serve);
		http.setExecutor(pool);
		http.start();
	}

	private void startBroker() throws Exception {
		broker = new Server();
		broker.startServer(new MemoryConfig(brokerConfig), List.of(new AbstractInterceptHandler() {
			public String getID() {
				return "standin";
			}

			public void onSubscribe(InterceptSubscribeMessage m) {
				topics.add(m.getTopicFilter());
			}

			public void onSessionLoopError(Throwable e) {
			}
		}));
	}

	/** For tests: a new broker on the same port, so no session or queued push of an earlier test's phone reaches the next. */
	public synchronized void restartBroker() throws Exception {
		broker.stopServer();
		topics.clear();
		startBroker();
	}

	public int httpsPort() {
		return https.getAddress().getPort();
	}

	public int mqttPort() {
		return mqttPort;
	}

	public void stop() {
		https.stop(0);
		http.stop(0);
		pool.shutdownNow();
		broker.stopServer();
		if (current == this) current = null;
	}

	// ---------------------------------------------------------------- hooks for tests

	/** Whether a client has subscribed to "u/&lt;userId&gt;" or "g/&lt;groupId&gt;", so that pushes to it are delivered. */
	public boolean subscribed(String to) {
		return topics.contains("/push/" + appKey + "/" + to);
	}

	/** Calls an IM host endpoint (e.g. "/mchl/sendMsg") with a JSON body as the given user's app would; returns the reply. */
	public synchronized String imAs(String userId, String path, String json) throws Exception {
		Req r = new Req();
		r.method = "POST";
		r.tail = "";
		r.user = userId;
		r.in = new JSONObject(json);
		return ((Route) routes.get("im POST " + path)[1]).handle(r).toString();
	}

	/** The stored message with this msgID: {item, to, group, read[], withdrawn?}, or null. */
	public synchronized String message(String msgId) {
		JSONObject m = msgs.get(msgId);
		return m == null ? null : m.toString();
	}

	/**
	 * Pushes an item carrying msgContent (e.g. {type:"notice", title, message, url} or
	 * {type:"dwline", ...}) to "u/&lt;userId&gt;", "g/&lt;groupId&gt;" or a device IMEI, under
	 * /push/&lt;appKey&gt;/.
	 */
	public synchronized void push(String to, JSONObject msgContent) throws Exception {
		publish(to, item("", msgContent));
	}

	/** The same with msgContent as JSON text, for tests in the Android sandbox, whose org.json classes are not the server's. */
	public void push(String to, String msgContent) throws Exception {
		push(to, new JSONObject(msgContent));
	}

	/** Sets a device's status: normal, wiped, deleted, offline or locked. */
	public synchronized void setDeviceStatus(String token, String status) throws Exception {
		device(token).put("status", status).put("at", now());
	}

	/** Removes an employee; the next contact sync reports the id in deleteList. */
	public synchronized void removeEmployee(String id) {
		users.remove(id);
		deleted.put(id, tick());
	}

	/** Publishes a new app version; vf "1" forces the update. */
	public synchronized void release(String ver, String vf) throws Exception {
		release = new JSONObject(release.toString()).put("ver", ver).put("vf", vf);
	}

	// ---------------------------------------------------------------- endpoints

	private void on(String key, boolean auth, Route route) {
		routes.put(key, new Object[] { auth, route });
	}

	private void routes() {
		// ---- app host: account and device
		on("app GET /server/info", false, r -> ok().put("EM", em));
		on("app POST /api/v1/crm/tokenLockInfo", false, r -> {
			JSONObject d = devices.get(r.s("token"));
			return d != null && "locked".equals(d.optString("status"))
					? err("locked", "该设备已被锁定").put("message", "该设备已被锁定")
					: ok().put("locked", false);
		});
		on("app POST /api/login", false, r -> {
			JSONObject u = byKey("loginName", r.s("user"));
			if (u == null) return err("unknown", "用户不存在");
			if (u.optBoolean("disabled")) return err("disabled", "用户已被禁用");
			if (!u.getString("password").equals(r.s("password"))) return err("badPassword", "用户名或密码错误");
			session(r, u.getString("id"));
			return ok();
		});
		on("app POST /api/v1/device/register", true, r -> {
			JSONObject u = users.get(r.user);
			if (!u.getString("loginName").equals(r.s("login"))) return err("login", "登录用户不符");
			String token = r.s("token");
			for (JSONObject d : devices.values()) {
				if (r.user.equals(d.optString("user")) && !token.equals(d.getString("token"))
						&& "normal".equals(d.optString("status"))) {
					d.put("status", "offline").put("at", now()).put("by", r.s("tname"));
				}
			}
			JSONObject d = device(token);
			d.put("user", r.user).put("tname", r.s("tname")).put("ver", r.s("ver"));
			if ("offline".equals(d.optString("status"))) d.put("status", "normal");
			return ok().put("emp", emp(u)).put("deviceType", deviceType(d)).put("url", updateUrl(r, r.s("ver")))
					.put("vf", release.getString("vf"));
		});
		on("app POST /api/v1/device/check-device", false, r -> {
			JSONObject d = devices.get(r.s("token"));
			if (d == null) return ok().put("deviceType", "").put("newUrl", "");
			return ok().put("deviceType", deviceType(d)).put("lastTime", d.optString("at"))
					.put("deviceName", d.optString("by")).put("newUrl", updateUrl(r, d.optString("ver")));
		});
		on("app POST /api/v1/device/check-version", false,
				r -> ok().put("url", updateUrl(r, r.s("ver"))).put("vf", release.getString("vf")));
		on("app POST /api/v1/device/logout", true, r -> {
			sessions.remove(r.token);
			return ok();
		});
		on("app POST /api/v1/emp/update-pwd", true, r -> {
			JSONObject u = users.get(r.user);
			if (!u.getString("password").equals(r.s("old"))) return err("badPassword", "原密码错误");
			if (r.s("new").isEmpty()) return err("param", "新密码不能为空");
			u.put("password", r.s("new"));
			return ok();
		});

		// ---- registration, SMS codes, password reset, phone change, profile
		on("app POST /api/v1/doctionary/dic", false, r -> {
			JSONArray out = new JSONArray();
			for (JSONObject d : list(seed.getJSONArray("dict"))) {
				if (d.getString("type").equals(r.s("key")) && d.getString("key").startsWith(r.s("prefix"))) {
					out.put(new JSONObject(d.toString()).put("checked", false));
				}
			}
			return ok().put("list", out);
		});
		on("app GET /api/v1/phone/user/checkPhoneCode", false, r -> {
			if (!r.s("mesType").matches("register|changePhone")) return err("param", "短信类型错误");
			return byKey("phone", r.s("phoneNo")) != null ? err("phoneExists", "该手机号已注册")
					: issue(r.s("mesType"), r.s("phoneNo"));
		});
		on("app POST /api/v1/phone/user/register", false, r -> {
			String phone = r.s("phoneNo");
			JSONObject type = dict(r.s("userType"));
			if (byKey("phone", phone) != null || byKey("loginName", phone) != null) {
				return err("phoneExists", "该手机号已注册");
			}
			if (type == null || r.s("password").isEmpty() || r.s("userName").isEmpty()) {
				return err("param", "请填写完整的注册信息");
			}
			if (!code("register", phone, r.s("code"))) return err("code", "验证码错误");
			int id = 0;
			for (String k : users.keySet()) id = Math.max(id, Integer.parseInt(k));
			for (String k : deleted.keySet()) id = Math.max(id, Integer.parseInt(k));
			String uid = String.valueOf(id + 1);
			users.put(uid, new JSONObject().put("id", uid).put("loginName", phone).put("password", r.s("password"))
					.put("userName", r.s("userName")).put("phone", phone).put("email", r.s("email"))
					.put("cardId", r.s("cardId")).put("companyName", r.s("companyName"))
					.put("userType", type.getString("id")).put("userLevel", "C").put("updated", tick()));
			return ok();
		});
		on("app GET /api/v1/phone/user/reset/code", false, r -> byKey("phone", r.s("phoneNo")) == null
				? err("unknown", "该手机号未注册") : issue("reset", r.s("phoneNo")));
		on("app POST /api/v1/phone/user/reset/password", false, r -> {
			JSONObject u = byKey("phone", r.s("phoneNo"));
			if (u == null || r.s("password").isEmpty()) return err("unknown", "该手机号未注册");
			if (!code("reset", r.s("phoneNo"), r.s("code"))) return err("code", "验证码错误");
			u.put("password", r.s("password"));
			return ok();
		});
		on("app GET /api/v1/phone/user/reset/phoneNo", true, r -> {
			String phone = r.s("phoneNo");
			if (byKey("phone", phone) != null) return err("phoneExists", "该手机号已注册");
			if (!code("changePhone", phone, r.s("code"))) return err("code", "验证码错误");
			users.get(r.user).put("phone", phone).put("updated", tick());
			return ok();
		});
		on("app POST /api/v1/phone/user/update", true, r -> {
			JSONObject u = users.get(r.user);
			// The app sends unchanged fields as empty values, so only non-empty ones are applied.
			for (String k : new String[] { "cardId", "email", "userName", "companyName", "imageAddress" }) {
				if (!r.s(k).isEmpty()) u.put(k, r.s(k));
			}
			if (dict(r.s("userType")) != null) u.put("userType", r.s("userType"));
			u.put("updated", tick());
			return ok();
		});
		on("app POST /api/v1/emp/update", true, r -> {
			if (!r.user.equals(r.s("id"))) return err("forbidden", "只能修改自己的头像");
			photos.put(r.user, Base64.getMimeDecoder().decode(r.s("imageAddress")));
			users.get(r.user).put("imageAddress", "/uf/employee/photo/" + r.user + ".jpg").put("updated", tick());
			for (String uid : users.keySet()) {
				if (!uid.equals(r.user)) {
					publish("u/" + uid, item(r.user, new JSONObject().put("type", "VCARD_IMAGE_UPDATED").put("userId", r.user)));
				}
			}
			return ok();
		});

		// ---- address book
		on("app GET /api/v1/org/employee/", true, r -> {
			JSONObject u = users.get(r.tail);
			return u == null ? err("unknown", "员工不存在")
					: ok().put("detail", emp(u).put("collectionFlag", contacts(r.user).contains(r.tail) ? "Y" : "N"));
		});
		on("app GET /api/v1/org/org/org-emp/", true, r -> {
			JSONArray org = new JSONArray(), emp = new JSONArray();
			for (JSONObject o : orgs.values()) {
				if (o.getString("parent").equals(r.tail)) {
					org.put(new JSONObject().put("id", o.getString("id")).put("name", o.getString("name")));
				}
			}
			for (JSONObject u : users.values()) if (u.optString("org").equals(r.tail)) emp.put(emp(u));
			return ok().put("org", org).put("emp", emp);
		});
		on("app GET /api/v1/org/alterantEmployeeList", true, r -> {
			long since = r.s("lastTime").matches("\\d+") ? Long.parseLong(r.s("lastTime")) : 0;
			JSONArray up = new JSONArray(), del = new JSONArray();
			for (JSONObject u : users.values()) {
				if (!u.optString("org").isEmpty() && u.getLong("updated") > since) up.put(emp(u));
			}
			deleted.forEach((id, at) -> {
				if (at > since) del.put(Integer.parseInt(id));
			});
			return ok().put("updateList", up).put("deleteList", del).put("lastTime", clock);
		});
		on("app POST /api/v1/org/employee-on/like", true, r -> {
			JSONArray out = new JSONArray();
			for (JSONObject u : users.values()) {
				if (!u.optString("org").isEmpty() && !r.s("name").isEmpty() && (u.getString("userName").contains(r.s("name"))
						|| u.getString("loginName").contains(r.s("name")))) {
					out.put(emp(u));
				}
			}
			return ok().put("list", out);
		});
		on("app GET /api/v1/contact/queryContactList", true, r -> {
			JSONArray out = new JSONArray();
			for (String id : contacts(r.user)) {
				if (users.containsKey(id)) out.put(new JSONObject().put("empId", id).put("empName", name(id)));
			}
			return ok().put("listdata", out);
		});
		on("app POST /api/v1/contact/setfrequentlyContact/", true, r -> {
			String[] t = r.tail.split("/");
			if (t.length != 2 || !users.containsKey(t[1]) || !t[0].matches("[YN]")) {
				return new JSONObject().put("status", false).put("errorMessage", "员工不存在");
			}
			if (t[0].equals("Y")) {
				contacts(r.user).add(t[1]);
			} else {
				contacts(r.user).remove(t[1]);
			}
			return new JSONObject().put("status", true);
		});

		// ---- modules, subscriptions, services
		on("app POST /api/v1/workspace/function", false, this::modules);
		on("app POST /api/v1/myself/subscribe", true, r -> {
			JSONObject f = func(r.s("appId"));
			boolean open = f != null && f.getString("status").matches("(?i)USABLE|ENABLE");
			Set<String> mine = subs.computeIfAbsent(r.user, k -> new LinkedHashSet<>());
			boolean done = "delete".equals(r.s("action")) ? open && mine.remove(r.s("appId"))
					: "add".equals(r.s("action")) && open && mine.add(r.s("appId"));
			return done ? new JSONObject().put("status", true)
					: new JSONObject().put("status", false).put("errorMessage", "该功能不能订阅或取消订阅");
		});
		on("app GET /api/v1/serviceRecord/list", true, r -> ok().put("list", seed.getJSONArray("services")));
		on("app POST /api/v1/serviceRecord/save", true, r -> {
			for (JSONObject s : list(seed.getJSONArray("services"))) {
				if (r.s("id").equals(s.optString("id"))) {
					records.add(new JSONObject().put("id", ++recordSeq).put("serviceId", s.getInt("id"))
							.put("userId", r.user).put("time", now()));
					return new JSONObject().put("status", true).put("serviceRecordId", recordSeq);
				}
			}
			return new JSONObject().put("status", false).put("errorMessage", "客服服务不存在");
		});
		on("app GET /api/v1/hcCommon/getRepairUrl", true, r -> ok().put("url", r.base + "/web/repair/index.html"));

		// ---- files and static content
		Route upload = r -> {
			Object[] part = r.ctype != null && r.ctype.startsWith("multipart/") ? filePart(r.raw, r.ctype) : null;
			if (part == null) return err("param", "没有上传文件");
			String id = UUID.randomUUID().toString().replace("-", ""), name = (String) part[0];
			byte[] data = (byte[]) part[1];
			files.put(id, new Blob(name, data));
			return ok().put("uuid", id).put("name", name).put("size", data.length)
					.put("sha", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(data)))
					.put("url", "/api/v1/file/" + id + "/" + URLEncoder.encode(name, UTF_8).replace("+", "%20"));
		};
		on("app POST /api/v1/file/upload", true, upload);
		// the debug log's upload (preference log_upload_key), also before any login
		on("app POST /cloud/client/mobileFileManager", false, upload);
		on("app GET /api/v1/file/", false, r -> {
			Blob b = files.get(r.tail.split("/")[0]);
			return b == null ? null : new Blob("application/octet-stream", b.data());
		});
		on("app GET /zip/", false, r -> pack(r.tail, ".zip", "application/zip"));
		on("app GET /app/", false, r -> pack(r.tail, ".apk", "application/vnd.android.package-archive"));
		on("app GET /icon/", false, r -> new Blob("image/png", icon(r.tail)));
		on("app GET /uf/employee/photo/", false, r -> {
			byte[] b = photos.get(r.tail.replaceFirst("\\.(jpg|png)$", ""));
			return b == null ? null : new Blob("image/jpeg", b);
		});
		on("app GET /web/", false, r -> {
			Path f = webRoot.resolve(r.tail).normalize();
			return f.startsWith(webRoot) && Files.isRegularFile(f)
					? new Blob(f.toString().endsWith(".html") ? "text/html;charset=utf-8" : "application/octet-stream",
							Files.readAllBytes(f))
					: null;
		});

		// ---- IM host: session and messages
		on("im POST /mchl/login", false, r -> {
			JSONObject u = byKey("loginName", r.s("loginName"));
			if (u == null || u.optBoolean("disabled")) return err("unknown", "用户不存在或已被禁用");
			if (!appKey.equals(r.s("appKey"))) return err("appKey", "appKey错误");
			String id = u.getString("id");
			// An empty password re-logs in the user who still holds a session (reconnect after a drop).
			if (r.s("password").isEmpty() ? !id.equals(r.user) : !r.s("password").equals(u.getString("password"))) {
				return err("badPassword", "用户名或密码错误");
			}
			if (!id.equals(r.user)) session(r, id);
			return ok().put("status", "success").put("data", new JSONObject().put("id", id)
					.put("userName", u.getString("userName")).put("loginName", u.getString("loginName"))
					.put("imageAddress", u.optString("imageAddress")));
		});
		on("im POST /mchl/logout", true, r -> {
			sessions.remove(r.token);
			return ok();
		});
		on("im POST /mchl/sendMsg", true, r -> {
			JSONObject content = r.in.optJSONObject("msgContent");
			String gid = r.s("group_id");
			List<String> to = new ArrayList<>();
			if (!r.user.equals(r.s("sender")) || content == null) return err("sender", "发送者与登录用户不符");
			if (!gid.isEmpty()) {
				// The app keeps its own copy of what it sends, so a group message goes to the other members only.
				if (member(gid, r.user) == null) return err("notMember", "您不在该群组中");
				for (String m : groups.get(gid).members) if (!m.equals(r.user)) to.add(m);
			} else {
				JSONArray rec = r.in.optJSONArray("receivers");
				for (int i = 0; rec != null && i < rec.length(); i++) {
					if (!users.containsKey(rec.optString(i))) return err("receiver", "接收人不存在");
					to.add(rec.optString(i));
				}
				if (to.isEmpty()) return err("receiver", "接收人不存在");
			}
			for (JSONObject s : list(seed.getJSONArray("services"))) {
				if (r.user.equals(s.optString("userId"))) content.put("isCustomerService", true).put("senderId", r.user);
			}
			JSONObject it = item(r.user, content);
			msgs.put(it.getString("msgID"), new JSONObject().put("item", it).put("to", new JSONArray(to))
					.put("group", gid).put("read", new JSONArray()));
			for (String u : to) publish("u/" + u, it);
			return ok().put("sendTime", it.getString("sendTime")).put("virtualMsgId", it.getString("msgID"));
		});
		on("im POST /mchl/upload", true, r -> {
			if (r.s("name").isEmpty()) return err("param", "没有上传文件");
			String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(r.raw));
			files.put(sha, new Blob(r.s("name"), r.raw));
			return ok().put("name", r.s("name")).put("size", r.raw.length).put("sha", sha);
		});
		on("im GET /mchl/download", true, r -> {
			Blob b = files.get(r.s("sha"));
			return b == null ? null : new Blob("application/octet-stream", b.data());
		});
		on("im POST /mchl/msgReadStatus", true, r -> {
			JSONArray ids = r.in.optJSONArray("msgIds");
			for (int i = 0; ids != null && i < ids.length(); i++) {
				JSONObject m = msgs.get(ids.optString(i));
				if (m != null && (has(m.getJSONArray("to"), r.user) || member(m.getString("group"), r.user) != null)
						&& !has(m.getJSONArray("read"), r.user)) {
					m.getJSONArray("read").put(r.user);
				}
			}
			return ok();
		});
		on("im POST /api/msgWithdraw", true, r -> {
			JSONObject m = msgs.get(r.s("msgId"));
			if (m == null || !r.user.equals(m.getJSONObject("item").getString("sender"))) {
				return err("forbidden", "只能撤回自己发送的消息");
			}
			if (m.has("withdrawn")) return err("withdrawn", "该消息已撤回");
			m.put("withdrawn", now());
			String gid = m.getString("group");
			JSONObject c = new JSONObject().put("msgId", r.s("msgId")).put("senderId", r.user).put("groupId", gid)
					.put("type", gid.isEmpty() ? "MESSAGE_WITHDRAWAL_SINGLE_CHAT" : "MESSAGE_WITHDRAWAL_GROUP_CHAT");
			for (int i = 0; i < m.getJSONArray("to").length(); i++) {
				publish("u/" + m.getJSONArray("to").getString(i), item(r.user, c));
			}
			return ok().put("msgId", r.s("msgId")).put("senderId", r.user).put("withdrawTime", m.getString("withdrawn"));
		});

		// ---- IM host: friend requests (answered from the system messages)
		on("im POST /api/v1/friend/add", true, r -> {
			String to = r.s("receiver");
			if (!users.containsKey(to) || to.equals(r.user) || !friendAsks.computeIfAbsent(to, k -> new LinkedHashSet<>()).add(r.user)) {
				return err("friend", "不能添加该好友");
			}
			publish("u/" + to, item(r.user, new JSONObject().put("type", "FRIEND_NOTICE").put("send", r.user).put("name", name(r.user))));
			return ok();
		});
		on("im POST /api/v1/friend/agreeOrRefuse", true, r -> {
			String from = r.s("receiver");
			if (!r.s("mark").matches("AGREE|REFUSE") || !friendAsks.getOrDefault(r.user, Set.of()).contains(from)) {
				return err("friend", "没有该好友申请");
			}
			friendAsks.get(r.user).remove(from);
			publish("u/" + from, item(r.user, new JSONObject().put("type", "FRIEND_" + r.s("mark")).put("send", r.user).put("name", name(r.user))));
			return ok();
		});

		// ---- IM host: groups
		on("im POST /api/v1/chat_group/group_list", true, r -> {
			JSONArray out = new JSONArray();
			for (Group g : groups.values()) {
				if (g.members.contains(r.user) && (r.s("type_status").isEmpty() || r.s("type_status").equals("" + g.type))) {
					out.put(new JSONObject().put("id", g.id).put("name", g.name).put("type", g.type));
				}
			}
			return ok().put("list", out);
		});
		on("im POST /api/v1/chat_group/addOrUpdate", true, this::addOrUpdate);
		on("im POST /api/v1/chat_group/groupDetail", true, r -> {
			Group g = member(r.s("id"), r.user);
			return g == null ? err("notMember", "您不在该群组中") : ok().put("detail", new JSONObject().put("id", g.id)
					.put("name", g.name).put("remark", g.remark).put("type", g.type).put("owner", g.owner));
		});
		on("im POST /api/v1/chat_group/groupEmpList", true, r -> {
			Group g = member(r.s("id"), r.user);
			if (g == null) return err("notMember", "您不在该群组中");
			JSONArray out = new JSONArray();
			for (String id : g.members) {
				if (users.containsKey(id)) {
					out.put(new JSONObject().put("id", id).put("name", name(id)).put("imageAddress",
							users.get(id).optString("imageAddress")).put("job", id.equals(g.owner) ? "1" : "2"));
				}
			}
			return ok().put("list", out);
		});
		on("im POST /api/v1/chat_group/managerPerson", true, this::managerPerson);
		on("im POST /api/v1/chat_group/fixGroupUpdate", true, r -> {
			Group g = groups.get(r.s("id"));
			JSONObject m = r.in.optJSONArray("mems") == null ? null : r.in.getJSONArray("mems").optJSONObject(0);
			String to = m == null ? "" : m.optString("masterId");
			if (g == null || !r.user.equals(g.owner) || !"replaceMaster".equals(r.s("tip")) || !g.members.contains(to)
					|| to.equals(r.user)) {
				return err("forbidden", "只有群主可以转让群组");
			}
			g.owner = to;
			publish("g/" + g.id, item(r.user, g.type == 2
					? gnotice("GROUP_SET_ADMIN", g, r).put("masterId", to).put("masterName", name(to))
					: fnotice("FIXGROUP_SET_ADMIN", g)));
			return ok();
		});
		on("im POST /api/v1/chat_group/fixGroup_search", true, r -> {
			JSONArray out = new JSONArray();
			for (Group g : groups.values()) {
				if (g.type == 1 && g.name.contains(r.s("groupNameKey"))) {
					out.put(new JSONObject().put("id", g.id).put("name", g.name));
				}
			}
			return ok().put("list", out);
		});
		on("im POST /api/v1/chat_group/fixGroup_joinApply", true, r -> {
			Group g = groups.get(r.s("groupId"));
			if (g == null || g.type != 1 || g.members.contains(r.user) || !g.applicants.add(r.user)) {
				return err("apply", "不能申请加入该群组");
			}
			publish("u/" + g.owner, item(r.user, fnotice("FIXGROUP_APPLY", g).put("applyPersonId", r.user)
					.put("applyPersonName", name(r.user))));
			return ok();
		});
		on("im POST /api/v1/chat_group/refuseApplyfixGroup", true, r -> {
			Group g = groups.get(r.s("groupId"));
			String who = r.s("memberId");
			if (g == null || !r.user.equals(g.owner) || !g.applicants.remove(who)) return err("forbidden", "没有该申请");
			publish("u/" + who, item(r.user, fnotice("FIXGROUP_REFUSE", g).put("applyPersonId", who)
					.put("applyPersonName", name(who))));
			return ok();
		});
	}

	/**
	 * Sends the differences between the modules the user may see and the ones the app holds
	 * ("modules": [{mid, funcs:[{fid, type, zver, ver}]}]): k1 add/update/del per module, k2
	 * add/update/del per function, plus the full order in "smodules".
	 */
	private Object modules(Req r) throws Exception {
		Map<String, JSONObject> held = new HashMap<>();
		for (JSONObject m : list(r.s("modules").isEmpty() ? new JSONArray() : new JSONArray(r.s("modules")))) {
			held.put(m.getString("mid"), m);
		}
		JSONArray out = new JSONArray(), order = new JSONArray();
		for (JSONObject m : list(seed.getJSONArray("modules"))) {
			JSONArray fs = new JSONArray(), fo = new JSONArray();
			for (JSONObject f : list(m.getJSONArray("funcs"))) {
				String st = f.getString("status");
				if (st.matches("PUBLICPACKAGE|FIX") || r.user != null && subs.getOrDefault(r.user, Set.of()).contains(f.getString("fid"))) {
					JSONObject full = func(r, f, fs.length());
					fs.put(full);
					fo.put(new JSONObject().put("fid", full.get("fid")).put("fsid", full.get("fsid")).put("type", full.get("type")));
				}
			}
			if (fs.length() == 0) continue;
			order.put(new JSONObject().put("mid", m.get("mid")).put("msid", m.get("msid")).put("funcs", fo));
			JSONObject mod = new JSONObject().put("mid", m.get("mid")).put("msid", m.get("msid"))
					.put("mtitle", m.get("mtitle")).put("mversion", "1");
			JSONObject had = held.remove(m.getString("mid"));
			if (had == null) {
				out.put(mod.put("k1", "add").put("funcs", fs));
				continue;
			}
			Map<String, JSONObject> old = new LinkedHashMap<>();
			for (JSONObject f : list(had.optJSONArray("funcs"))) old.put(f.optString("fid") + "_" + f.optString("type"), f);
			JSONArray changes = new JSONArray();
			for (JSONObject f : list(fs)) {
				JSONObject o = old.remove(f.getString("fid") + "_" + f.getString("type"));
				if (o == null || !o.optString("zver").equals(f.getString("zver")) || !o.optString("ver").equals(f.getString("ver"))) {
					changes.put(f.put("k2", o == null ? "add" : "update"));
				}
			}
			for (JSONObject o : old.values()) {
				changes.put(new JSONObject().put("fid", o.optString("fid")).put("type", o.optString("type")).put("k2", "del"));
			}
			out.put(mod.put("k1", "update").put("funcs", changes));
		}
		for (String mid : held.keySet()) out.put(new JSONObject().put("mid", mid).put("k1", "del"));
		return ok().put("modules", out).put("smodules", order);
	}

	private JSONObject func(Req r, JSONObject f, int sort) throws Exception {
		String fid = f.getString("fid"), web = f.optString("web");
		boolean nat = "NATIVE".equals(f.getString("type"));
		byte[] zip = web.isEmpty() ? null : zip(web);
		return new JSONObject().put("fid", fid).put("type", f.getString("type")).put("fsid", String.valueOf(sort))
				.put("title", f.getString("title")).put("status", f.getString("status")).put("icon", "/icon/" + fid + ".png")
				.put("ver", "1").put("key", fid).put("url", "").put("androidPackage", f.optString("androidPackage"))
				.put("zip", zip == null || nat ? "" : "/zip/" + fid + "_" + web + ".zip")
				.put("address", nat ? "http://127.0.0.1:" + http.getAddress().getPort() + "/mxm/app/" + fid + "_" + web + ".apk" : "")
				.put("size", zip == null ? "0" : String.valueOf(zip.length))
				.put("zver", zip == null ? "" : HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(zip)).substring(0, 8));
	}

	private JSONObject func(String fid) throws Exception {
		for (JSONObject m : list(seed.getJSONArray("modules"))) {
			for (JSONObject f : list(m.getJSONArray("funcs"))) if (f.getString("fid").equals(fid)) return f;
		}
		return null;
	}

	/** Creates a discussion group (no id) or renames it / changes its notice. */
	private Object addOrUpdate(Req r) throws Exception {
		if (r.s("id").isEmpty()) {
			JSONArray mems = mems(r.in.optJSONArray("mems"));
			if (r.s("name").isEmpty() || mems.length() == 0) return err("param", "群组名称和成员不能为空");
			Group g = new Group();
			g.id = String.valueOf(++groupSeq);
			while (groups.containsKey(g.id)) {
				g.id = String.valueOf(++groupSeq);
			}
			g.name = r.s("name");
			g.type = 2;
			g.owner = r.user;
			g.remark = "";
			g.members.add(r.user);
			for (JSONObject m : list(mems)) g.members.add(m.getString("ln"));
			groups.put(g.id, g);
			JSONObject c = gnotice("GROUP_ADD", g, r).put("mems", mems);
			for (String m : g.members) publish("u/" + m, item(r.user, c));
			return ok().put("result", g.id);
		}
		Group g = member(r.s("id"), r.user);
		boolean name = r.in.has("name"), remark = r.in.has("remark");
		if (g == null || remark && !r.user.equals(g.owner)) return err("forbidden", "没有修改该群组的权限");
		if (name && r.s("name").isEmpty() || !name && !remark) return err("param", "群组名称不能为空");
		if (name) g.name = r.s("name");
		if (remark) g.remark = r.s("remark");
		String type = name && remark ? "GROUP_UPDATE" : name ? "GROUP_UPDATE_NAME" : "GROUP_UPDATE_REMARK";
		publish("g/" + g.id, item(r.user, gnotice(type, g, r).put("remark", g.remark)));
		return ok();
	}

	/** Adds, removes or lets members quit (tip add / remove / own / FIXGROUP_REMOVE). */
	private Object managerPerson(Req r) throws Exception {
		Group g = member(r.s("id"), r.user);
		JSONArray mems = mems(r.in.optJSONArray("mems"));
		String tip = r.s("tip");
		boolean owner = g != null && r.user.equals(g.owner);
		if (g == null || mems.length() == 0) return err("notMember", "您不在该群组中或成员为空");
		if ("add".equals(tip)) {
			JSONArray added = new JSONArray();
			for (JSONObject m : list(mems)) if (!g.members.contains(m.getString("ln"))) added.put(m);
			if (added.length() == 0 || g.type == 1 && !owner) return err("forbidden", "不能添加这些成员");
			JSONObject c;
			if (g.type == 2) {
				c = gnotice("GROUP_ADD", g, r).put("mems", added);
			} else if ("2".equals(r.s("addFlag"))) {
				String who = added.getJSONObject(0).getString("ln");
				if (!g.applicants.remove(who)) return err("forbidden", "没有该申请");
				c = fnotice("FIXGROUP_AGREE", g).put("applyPersonId", who).put("applyPersonName", name(who));
			} else {
				c = fnotice("FIXGROUP_ADD", g).put("mems", added);
			}
			publish("g/" + g.id, item(r.user, c));
			for (JSONObject m : list(added)) {
				g.members.add(m.getString("ln"));
				publish("u/" + m.getString("ln"), item(r.user, c));
			}
			return ok();
		}
		if ("own".equals(tip)) {
			if (owner && g.members.size() > 1) return err("owner", "请先转让群主");
			publish("g/" + g.id, item(r.user, gnotice("GROUP_OWN", g, r)));
			g.members.remove(r.user);
			if (g.members.isEmpty()) groups.remove(g.id);
			return ok();
		}
		for (JSONObject m : list(mems)) {
			if (!owner || !tip.matches("remove|FIXGROUP_REMOVE") || m.getString("ln").equals(g.owner)
					|| !g.members.contains(m.getString("ln"))) {
				return err("forbidden", "只有群主可以移除成员");
			}
		}
		publish("g/" + g.id, item(r.user, "remove".equals(tip) ? gnotice("GROUP_REMOVE", g, r).put("reArray", mems)
				: fnotice("FIXGROUP_REMOVE", g).put("mems", mems)));
		for (JSONObject m : list(mems)) g.members.remove(m.getString("ln"));
		return ok();
	}

	// ---------------------------------------------------------------- helpers

	private void serve(HttpExchange ex) {
		try (ex) {
			String path = ex.getRequestURI().getPath();
			String host = path.startsWith("/mxm/") ? "app" : path.startsWith("/mchl/jsse/") ? "im" : "";
			String rel = path.substring(host.equals("app") ? 4 : host.equals("im") ? 10 : 0);
			Req r = new Req();
			r.ex = ex;
			r.method = ex.getRequestMethod();
			r.base = "https://" + ex.getRequestHeaders().getFirst("Host") + "/mxm";
			r.ctype = ex.getRequestHeaders().getFirst("Content-Type");
			r.raw = ex.getRequestBody().readAllBytes();
			boolean aem = "AEM".equals(ex.getRequestHeaders().getFirst("X-xSimple-EM"));
			form(r.in, ex.getRequestURI().getRawQuery());
			if (r.ctype == null || !r.ctype.matches("multipart/.*|application/octet-stream")) {
				String body = new String(r.raw, UTF_8);
				if (aem && !body.isEmpty()) body = AESOperator.decrypt(body);
				if (body.trim().startsWith("{")) {
					JSONObject json = new JSONObject(body);
					for (String k : json.keySet()) r.in.put(k, json.get(k));
				} else {
					form(r.in, body);
				}
			}
			Object out;
			synchronized (this) {
				for (String c : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
					for (String kv : c.split(";")) {
						kv = kv.trim();
						if (r.user == null && kv.startsWith("JSESSIONID=")) {
							r.token = kv.substring(11);
							r.user = sessions.get(r.token);
						}
					}
				}
				out = null;
				for (Map.Entry<String, Object[]> e : routes.entrySet()) {
					String[] k = e.getKey().split(" ");
					if (k[0].equals(host) && k[1].equals(r.method) && (rel.equals(k[2]) || k[2].endsWith("/") && rel.startsWith(k[2]))) {
						r.tail = rel.substring(k[2].length());
						out = (Boolean) e.getValue()[0] && (r.user == null || !users.containsKey(r.user))
								? err("unauthorized", "请先登录")
								: ((Route) e.getValue()[1]).handle(r);
						break;
					}
				}
			}
			if (out == null) {
				ex.sendResponseHeaders(404, -1);
				return;
			}
			Blob b = out instanceof Blob blob ? blob : null;
			String text = b != null ? null : out.toString();
			if (text != null && aem && "POST".equals(r.method)) text = AESOperator.encrypt(text);
			byte[] data = b != null ? b.data() : text.getBytes(UTF_8);
			ex.getResponseHeaders().set("Content-Type", b != null ? b.type() : "application/json;charset=utf-8");
			ex.sendResponseHeaders(200, data.length == 0 ? -1 : data.length);
			ex.getResponseBody().write(data);
		} catch (Exception e) {
			e.printStackTrace();
			try {
				ex.sendResponseHeaders(500, -1);
			} catch (Exception ignored) {
				// the reply had already started
			}
		}
	}

	private static void form(JSONObject in, String text) throws Exception {
		if (text == null || text.isEmpty()) return;
		for (String kv : text.split("&")) {
			int i = kv.indexOf('=');
			in.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), UTF_8),
					i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), UTF_8));
		}
	}

	/** Returns {file name, bytes} of the first file part of a multipart/form-data body. */
	private static Object[] filePart(byte[] raw, String ctype) {
		String boundary = "--" + ctype.substring(ctype.indexOf("boundary=") + 9).replace("\"", "");
		for (String part : new String(raw, ISO_8859_1).split(Pattern.quote(boundary))) {
			int head = part.indexOf("\r\n\r\n");
			Matcher m = Pattern.compile("filename=\"([^\"]*)\"").matcher(head < 0 ? "" : part.substring(0, head));
			if (m.find() && part.endsWith("\r\n")) {
				return new Object[] { new String(m.group(1).getBytes(ISO_8859_1), UTF_8),
						part.substring(head + 4, part.length() - 2).getBytes(ISO_8859_1) };
			}
		}
		return null;
	}

	private void session(Req r, String uid) {
		String token = UUID.randomUUID().toString();
		sessions.put(token, uid);
		r.ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + token + "; Path=/");
	}

	/** Device state as the app reads it; a wipe is reported once, then the device is normal again. */
	private static String deviceType(JSONObject d) throws Exception {
		switch (d.optString("status")) {
		case "wiped":
			d.put("status", "normal");
			return "device";
		case "deleted":
			return "dodelete";
		case "offline":
			return "OFFLINE";
		default:
			return "";
		}
	}

	/** The download URL of the released app when it is newer than ver, else "". */
	private String updateUrl(Req r, String ver) throws Exception {
		String latest = release.getString("ver");
		if (!ver.matches("\\d+(\\.\\d+)*")) return "";
		String[] a = latest.split("\\."), b = ver.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int x = i < a.length ? Integer.parseInt(a[i]) : 0, y = i < b.length ? Integer.parseInt(b[i]) : 0;
			if (x != y) return x > y ? r.base + "/app/v" + latest + "_" + release.getString("web") + ".apk" : "";
		}
		return "";
	}

	private JSONObject issue(String purpose, String phone) throws Exception {
		String code = String.format("%06d", random.nextInt(1000000));
		codes.put(purpose + ":" + phone, code);
		sms.put(phone, code);
		return ok();
	}

	private boolean code(String purpose, String phone, String code) {
		return !code.isEmpty() && code.equals(codes.get(purpose + ":" + phone)) && codes.remove(purpose + ":" + phone) != null;
	}

	private JSONObject emp(JSONObject u) throws Exception {
		JSONObject e = new JSONObject().put("id", u.getString("id")).put("userId", u.getString("id"));
		for (String k : new String[] { "loginName", "userName", "phone", "telephone", "email", "imageAddress", "userLevel",
				"companyName", "cardId", "positionName" }) {
			e.put(k, u.optString(k));
		}
		JSONObject org = orgs.get(u.optString("org")), t = dict(u.optString("userType"));
		String dept = org == null ? "" : org.getString("name");
		return e.put("departName", dept).put("deptName", dept).put("userType", t == null ? new JSONObject()
				: new JSONObject().put("id", t.get("id")).put("dicKey", t.get("key")).put("dicValue", t.get("value"))
						.put("dicPid", t.get("pid")));
	}

	private JSONObject dict(String id) throws Exception {
		for (JSONObject d : list(seed.getJSONArray("dict"))) if (d.getString("id").equals(id)) return d;
		return null;
	}

	private JSONObject byKey(String key, String value) {
		for (JSONObject u : users.values()) if (!value.isEmpty() && value.equals(u.optString(key))) return u;
		return null;
	}

	private JSONObject device(String token) throws Exception {
		JSONObject d = devices.get(token);
		if (d == null) devices.put(token, d = new JSONObject().put("token", token).put("status", "normal"));
		return d;
	}

	private static boolean has(JSONArray a, String value) {
		for (int i = 0; i < a.length(); i++) if (value.equals(a.optString(i))) return true;
		return false;
	}

	private String name(String uid) {
		JSONObject u = users.get(uid);
		return u == null ? "" : u.optString("userName");
	}

	private Set<String> contacts(String uid) {
		return contacts.computeIfAbsent(uid, k -> new LinkedHashSet<>());
	}

	private Group member(String gid, String uid) {
		Group g = groups.get(gid);
		return g != null && g.members.contains(uid) ? g : null;
	}

	/** The members named in [{ln, un}] that exist, with the server's names. */
	private JSONArray mems(JSONArray a) throws Exception {
		JSONArray out = new JSONArray();
		for (JSONObject m : list(a)) {
			if (users.containsKey(m.optString("ln"))) {
				out.put(new JSONObject().put("ln", m.optString("ln")).put("un", name(m.optString("ln"))));
			}
		}
		return out;
	}

	private JSONObject gnotice(String type, Group g, Req r) throws Exception {
		return new JSONObject().put("type", type).put("g_id", g.id).put("g_name", g.name).put("inviter_id", r.user)
				.put("inviter_name", name(r.user)).put("name", name(r.user));
	}

	private JSONObject fnotice(String type, Group g) throws Exception {
		return new JSONObject().put("type", type).put("groupId", g.id).put("groupName", g.name).put("adminId", g.owner)
				.put("adminName", name(g.owner));
	}

	private JSONObject item(String sender, JSONObject content) throws Exception {
		JSONObject u = users.get(sender);
		if (u != null) content.put("senderImg", u.optString("imageAddress"));
		return new JSONObject().put("msgID", UUID.randomUUID().toString()).put("sender", sender).put("sendTime", now())
				.put("isRepeat", false).put("msgContent", content);
	}

	private void publish(String to, JSONObject item) {
		broker.internalPublish(MqttMessageBuilders.publish().topicName("/push/" + appKey + "/" + to).retained(false)
				.qos(MqttQoS.AT_LEAST_ONCE).payload(Unpooled.copiedBuffer(item.toString().getBytes(UTF_8))).build(), "standin");
	}

	/** A zip of web/&lt;name&gt;/ where name sits between the last "_" and the extension. */
	private Blob pack(String file, String ext, String type) throws Exception {
		String name = file.endsWith(ext) ? file.substring(file.lastIndexOf('_') + 1, file.length() - ext.length()) : "";
		return name.matches("\\w+") && Files.isDirectory(webRoot.resolve(name)) ? new Blob(type, zip(name)) : null;
	}

	private byte[] zip(String name) throws Exception {
		Path dir = webRoot.resolve(name);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> walk = Files.walk(dir)) {
			for (Path f : (Iterable<Path>) walk.filter(Files::isRegularFile).sorted()::iterator) {
				ZipEntry e = new ZipEntry(name + "/" + dir.relativize(f).toString().replace('\\', '/'));
				e.setTime(Files.getLastModifiedTime(f).toMillis());
				zip.putNextEntry(e);
				Files.copy(f, zip);
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	/** A plain square whose colour is taken from the name, so icons tell functions apart. */
	private static byte[] icon(String name) throws Exception {
		BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < 48 * 48; i++) img.setRGB(i % 48, i / 48, 0x404040 | (name.hashCode() & 0xBFBFBF));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	private long tick() {
		return clock = Math.max(clock + 1, System.currentTimeMillis());
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	private static JSONObject ok() throws Exception {
		return new JSONObject().put("resultCode", "200");
	}

	private static JSONObject err(String code, String message) throws Exception {
		return new JSONObject().put("errorCode", code).put("errorMessage", message);
	}

	private static List<JSONObject> list(JSONArray a) {
		List<JSONObject> out = new ArrayList<>();
		for (int i = 0; a != null && i < a.length(); i++) if (a.optJSONObject(i) != null) out.add(a.optJSONObject(i));
		return out;
	}
}
