/*
 * Stand-in: replaces the apps' own backend (not in this tree) with a small in-memory HTTP server on
 * loopback. It serves the bases the apps read from the askdr.server setting:
 * base + "/health" (health_service), "/regauth" (health_regauth), "/object" (object_download) and
 * "/dev/" (Constants.ServiceDev, the old xUtils backend).
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ClassName: BackendServer <br>
 * Function: 后台替身：按路径分发请求到各业务区（账号、公共数据、对象存储），v1 接口应答
 * {"code","reason","data"}，旧接口应答 {"Result":{"Status",...}}. <br>
 * Request: POST form field "ht" = request JSON; the object upload takes the raw body.
 */
public class BackendServer {

	private static final Logger logger = LoggerFactory.getLogger(BackendServer.class);

	/** the store of the server started last, for the test accessors */
	private static volatile BackendStore startedStore;

	private final BackendStore store = new BackendStore();
	private final Map<String, Route> routes = new HashMap<String, Route>();
	private HttpServer httpServer;
	private ExecutorService executor;

	/** one endpoint */
	public interface Route {
		Reply handle(Request request) throws Exception;
	}

	public BackendServer() {
		new AccountArea(store).register(this);
		new CommonArea(store).register(this);
		new ObjectArea(store).register(this);
		new XmppArea(store).register(this);
		new PatientsArea(store).register(this);
		// after PatientsArea: /v1/call/prepare serves both directions (call_type 1 patient -> doctor, 2 doctor -> patient)
		new PatientAppArea(store).register(this);
		new ProfileArea(store).register(this);
		new AlbumArea(store).register(this);
		new NotesArea(store).register(this);
	}

	/** binds path (base prefix included, e.g. "/regauth/v1/sms/checkcode/send") to route */
	public void route(String path, Route route) {
		routes.put(path, route);
	}

	public void start(int port) throws IOException {
		httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		executor = Executors.newCachedThreadPool(runnable -> {
			Thread thread = new Thread(runnable, "backend-stand-in");
			thread.setDaemon(true);
			return thread;
		});
		httpServer.setExecutor(executor);
		httpServer.createContext("/", this::dispatch);
		httpServer.start();
		startedStore = store;
		logger.info("backend stand-in listening on 127.0.0.1:" + port);
	}

	public void stop() {
		if (httpServer != null) {
			httpServer.stop(0);
			executor.shutdownNow();
			httpServer = null;
		}
	}

	/** the last check code "sent by SMS" to mobile by the server started last, null if none is pending */
	public static String getLastCheckCode(String mobile) {
		BackendStore current = startedStore;
		if (current == null) {
			return null;
		}
		synchronized (current) {
			return current.checkCodes.get(mobile);
		}
	}

	/** the store of the server started last (tests arrange data in it directly) */
	public static BackendStore store() {
		return startedStore;
	}

	/** port of the askdr.server setting (default http://127.0.0.1:8765) */
	public static int configuredPort() {
		URI uri = URI.create(System.getProperty("askdr.server", "http://127.0.0.1:8765"));
		return uri.getPort() > 0 ? uri.getPort() : 80;
	}

	public static void main(String[] args) throws IOException {
		new BackendServer().start(configuredPort());
	}

	private void dispatch(HttpExchange exchange) throws IOException {
		Reply reply;
		// taken from the raw text: URI parsing would read a leading "//x" as a host name
		String path = exchange.getRequestURI().toString().replaceAll("[?#].*", "").replaceAll("/{2,}", "/");
		if (path.length() > 1 && path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		try {
			Route route = routes.get(path);
			if (route == null) {
				reply = Reply.status(404, "no such endpoint: " + path);
			} else {
				Request request = new Request(exchange, path);
				synchronized (store) {
					reply = route.handle(request);
				}
			}
		} catch (JSONException e) {
			reply = Reply.status(400, "bad request JSON: " + e.getMessage());
		} catch (Exception e) {
			logger.error(path, e);
			reply = Reply.status(500, String.valueOf(e));
		}
		logger.debug(exchange.getRequestMethod() + " " + path + " -> " + reply.status);
		exchange.getResponseHeaders().set("Content-Type", reply.contentType);
		exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(reply.body);
		}
	}

	/** builds a JSON object from key, value pairs */
	static JSONObject json(Object... pairs) throws JSONException {
		JSONObject object = new JSONObject();
		for (int i = 0; i < pairs.length; i += 2) {
			object.put((String) pairs[i], pairs[i + 1]);
		}
		return object;
	}

	/** text of key in object: "" when absent or JSON null */
	static String text(JSONObject object, String key) {
		return object.isNull(key) ? "" : object.optString(key);
	}

	/**
	 * ClassName: Request <br>
	 * Function: 一个请求：路径、查询参数、原始内容和表单字段 ht 解析出的 JSON（无则为 {}）. <br>
	 */
	public static final class Request {
		public final String method;
		public final String path;
		public final Map<String, String> query;
		public final String contentType;
		public final byte[] body;
		public final JSONObject ht;

		Request(HttpExchange exchange, String path) throws IOException, JSONException {
			this.method = exchange.getRequestMethod();
			this.path = path;
			this.query = parseForm(exchange.getRequestURI().getRawQuery());
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			this.contentType = type == null ? "" : type;
			try (InputStream in = exchange.getRequestBody()) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
				}
				this.body = out.toByteArray();
			}
			String htText = null;
			if (contentType.startsWith("application/x-www-form-urlencoded")) {
				htText = parseForm(new String(body, StandardCharsets.UTF_8)).get("ht");
			}
			this.ht = htText == null || htText.trim().isEmpty() ? new JSONObject() : new JSONObject(htText);
		}

		private static Map<String, String> parseForm(String text) {
			Map<String, String> fields = new HashMap<String, String>();
			if (text == null || text.isEmpty()) {
				return fields;
			}
			for (String pair : text.split("&")) {
				int eq = pair.indexOf('=');
				String name = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				fields.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
			return fields;
		}
	}

	/**
	 * ClassName: Reply <br>
	 * Function: 一个应答：HTTP 状态、内容类型和内容. <br>
	 */
	public static final class Reply {
		public final int status;
		public final String contentType;
		public final byte[] body;

		private Reply(int status, String contentType, byte[] body) {
			this.status = status;
			this.contentType = contentType;
			this.body = body;
		}

		/** v1 envelope {"code","reason","data"} */
		public static Reply v1(int code, String reason, JSONObject data) throws JSONException {
			JSONObject envelope = json("code", code, "reason", reason, "data", data == null ? new JSONObject() : data);
			return new Reply(200, "application/json; charset=utf-8", envelope.toString().getBytes(StandardCharsets.UTF_8));
		}

		/** v1 success, code 1 */
		public static Reply ok(JSONObject data) throws JSONException {
			return v1(1, "ok", data);
		}

		/** old-style {"Result":{"Status":status,"Message":message, ...result}} */
		public static Reply old(int status, String message, JSONObject result) throws JSONException {
			JSONObject body = result == null ? new JSONObject() : result;
			body.put("Status", status);
			body.put("Message", message);
			return new Reply(200, "application/json; charset=utf-8",
					json("Result", body).toString().getBytes(StandardCharsets.UTF_8));
		}

		public static Reply bytes(byte[] bytes, String contentType) {
			return new Reply(200, contentType, bytes);
		}

		/** a plain-text HTTP error */
		public static Reply status(int status, String message) {
			return new Reply(status, "text/plain; charset=utf-8", message.getBytes(StandardCharsets.UTF_8));
		}
	}
}
