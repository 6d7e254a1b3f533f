/*
 * Stand-in for the collector, the beta-testing sign-in and reporting service, which can't be had
 * here. It runs on 127.0.0.1 and does the service's work from its data file collector.xml:
 * device/login checks the application key, whether the application is active, the tester's
 * credentials (the md5 of the password, as the library sends it) and, where the data sets a device
 * limit, the devices (as the login's initial condition names them) that have logged in to it; it
 * answers BAD_APPLICATION, APPLICATION_INACTIVE, BAD_CREDENTIALS, TOO_MANY_DEVICES, or OK with a
 * new session key and a bootstrap of permissions, configuration (the application's condition
 * filter as the data holds it) and, when the data names one, an update;
 * device/messages takes the messages of a known session key (BAD_SESSION otherwise), keeps them,
 * and answers an upload URL for each issue that carries an issue_id; that URL takes the files.
 */
package com.garbero.collector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

public class CollectorServer {
	private final HttpServer mServer;
	private final Element mData;
	/** Session key to the application key it was given for. */
	private final Map<String, String> mSessions = new HashMap<String, String>();
	private final List<JSONObject> mLogins = new ArrayList<JSONObject>();
	private final List<JSONObject> mMessages = new ArrayList<JSONObject>();
	private final Map<String, String> mUploads = new HashMap<String, String>();
	/** Application key to the ids of the devices that have logged in to it. */
	private final Map<String, Set<String>> mDevices = new HashMap<String, Set<String>>();

	public CollectorServer() throws Exception {
		this(0);
	}

	/** Listens on the given port of 127.0.0.1, any free one for 0. */
	public CollectorServer(int port) throws Exception {
		InputStream data = CollectorServer.class.getResourceAsStream("collector.xml");
		mData = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(data).getDocumentElement();
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
		mServer.setExecutor(Executors.newCachedThreadPool());
		mServer.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					route(exchange);
				} catch (JSONException ex) {
					reply(exchange, "{\"status\": \"BAD_REQUEST\"}");
				} finally {
					exchange.close();
				}
			}
		});
		mServer.start();
	}

	/** The host and port to give the library's Constants.SERVER. */
	public int getPort() {
		return mServer.getAddress().getPort();
	}

	public String getAddress() {
		return "127.0.0.1:" + mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
	}

	public synchronized List<JSONObject> getLogins() {
		return new ArrayList<JSONObject>(mLogins);
	}

	/** Every message received, each with its session_key added. */
	public synchronized List<JSONObject> getMessages() {
		return new ArrayList<JSONObject>(mMessages);
	}

	/** The multipart bodies uploaded so far, by issue id. */
	public synchronized Map<String, String> getUploads() {
		return new HashMap<String, String>(mUploads);
	}

	private void route(HttpExchange exchange) throws IOException, JSONException {
		String path = exchange.getRequestURI().getPath();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		if (path.equals("/device/login")) {
			reply(exchange, login(new JSONObject(body)).toString());
		} else if (path.equals("/device/messages")) {
			reply(exchange, messages(new JSONObject(body)).toString());
		} else if (path.startsWith("/upload/")) {
			synchronized (this) {
				mUploads.put(path.substring("/upload/".length()), body);
			}
			reply(exchange, "{\"status\": \"OK\"}");
		} else {
			exchange.sendResponseHeaders(404, -1);
		}
	}

	private synchronized JSONObject login(JSONObject req) throws JSONException {
		mLogins.add(req);
		JSONObject resp = new JSONObject();
		Element app = application(req.optString("application_key"));
		if (app == null) {
			return resp.put("status", "BAD_APPLICATION");
		}
		if ("false".equals(app.getAttribute("active"))) {
			return resp.put("status", "APPLICATION_INACTIVE");
		}
		if (!knownTester(app, req.optString("email"), req.optString("password"))) {
			return resp.put("status", "BAD_CREDENTIALS");
		}
		if (app.hasAttribute("max_devices")) {
			Set<String> devices = mDevices.computeIfAbsent(app.getAttribute("key"), k -> new HashSet<String>());
			String device = req.getJSONObject("initial_condition").getJSONObject("system").getJSONObject("device").getString("id");
			if (!devices.contains(device) && devices.size() >= Integer.parseInt(app.getAttribute("max_devices"))) {
				return resp.put("status", "TOO_MANY_DEVICES");
			}
			devices.add(device);
		}
		String key = UUID.randomUUID().toString();
		mSessions.put(key, app.getAttribute("key"));

		JSONObject conf = new JSONObject();
		conf.put("log_emulator", Boolean.parseBoolean(app.getAttribute("log_emulator")));
		conf.put("logging_level", app.getAttribute("logging_level"));
		conf.put("condition_filter", new JSONObject(app.getElementsByTagName("condition_filter").item(0).getTextContent()));
		JSONObject bootstrap = new JSONObject();
		bootstrap.put("permissions", app.getAttribute("permissions"));
		bootstrap.put("configuration", conf);
		NodeList updates = app.getElementsByTagName("update");
		JSONObject version = req.optJSONObject("application_version");
		if (updates.getLength() > 0) {
			Element update = (Element) updates.item(0);
			int number = Integer.parseInt(update.getAttribute("number"));
			if (version == null || version.optInt("number") < number) {
				bootstrap.put("update", new JSONObject()
						.put("current_version", new JSONObject().put("number", number).put("name", update.getAttribute("name")))
						.put("link", update.getAttribute("link"))
						.put("changelog", update.getAttribute("changelog")));
			}
		}
		return resp.put("status", "OK").put("session_key", key).put("bootstrap", bootstrap);
	}

	private boolean knownTester(Element app, String email, String passwordMd5) {
		NodeList testers = app.getElementsByTagName("tester");
		for (int i = 0; i < testers.getLength(); i++) {
			Element tester = (Element) testers.item(i);
			if (tester.getAttribute("email").equals(email) && md5(tester.getAttribute("password")).equals(passwordMd5)) {
				return true;
			}
		}
		return false;
	}

	private Element application(String key) {
		NodeList apps = mData.getElementsByTagName("application");
		for (int i = 0; i < apps.getLength(); i++) {
			if (((Element) apps.item(i)).getAttribute("key").equals(key)) {
				return (Element) apps.item(i);
			}
		}
		return null;
	}

	private synchronized JSONObject messages(JSONObject req) throws JSONException {
		String key = req.optString("session_key");
		if (!mSessions.containsKey(key)) {
			return new JSONObject().put("status", "BAD_SESSION");
		}
		JSONObject uploadUrls = new JSONObject();
		JSONArray messages = req.getJSONArray("messages");
		for (int i = 0; i < messages.length(); i++) {
			JSONObject message = messages.getJSONObject(i);
			mMessages.add(message.put("session_key", key));
			JSONObject data = message.optJSONObject("data");
			if (data != null && data.has("issue_id")) {
				uploadUrls.put(data.getString("issue_id"), "http://" + getAddress() + "/upload/" + data.getString("issue_id"));
			}
		}
		return new JSONObject().put("status", "OK").put("upload_urls", uploadUrls);
	}

	private static void reply(HttpExchange exchange, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}
}
