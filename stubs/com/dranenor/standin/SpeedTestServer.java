/*
 * Stand-in for the speed-test server, which can't be had here. It does the server's real work on
 * 127.0.0.1: it serves the config (the caller's IP as the connection shows it, the location and
 * latest app version from its data file speedtest-server.xml), the server list (the data file's
 * servers, their URLs pointing back at itself), download payloads of the size asked for, takes
 * uploads and answers the bytes it received, answers latency requests, and hands out increasing
 * ids for posted results.
 */
package com.dranenor.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;

public class SpeedTestServer {
	private final HttpServer mServer;
	private final Element mData;
	private final AtomicInteger mNextResultId = new AtomicInteger(1);
	private final List<String> mPostedResults = new ArrayList<String>();
	private volatile String mLatestVersion;
	private volatile long mLastUploadBytes = -1;

	public SpeedTestServer(int port) throws Exception {
		InputStream data = SpeedTestServer.class.getResourceAsStream("speedtest-server.xml");
		mData = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(data).getDocumentElement();
		mLatestVersion = mData.getAttribute("latestversion");
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
		mServer.setExecutor(Executors.newCachedThreadPool());
		mServer.createContext("/speedtest/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					route(exchange);
				} catch (IOException ex) {
					// the client went away, as an upload that ends early does
				} finally {
					exchange.close();
				}
			}
		});
		mServer.start();
	}

	/** The address to give the app's server setting. */
	public String getBaseUrl() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/speedtest/";
	}

	public void stop() {
		mServer.stop(0);
	}

	public void setLatestVersion(String latestVersion) {
		mLatestVersion = latestVersion;
	}

	/** The form bodies of the results posted so far, oldest first. */
	public synchronized List<String> getPostedResults() {
		return new ArrayList<String>(mPostedResults);
	}

	public long getLastUploadBytes() {
		return mLastUploadBytes;
	}

	private void route(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring("/speedtest/".length());
		if (path.equals("config")) {
			String ip = exchange.getRemoteAddress().getAddress().getHostAddress();
			reply(exchange, String.format("<settings><client ip=\"%s\" lat=\"%s\" lon=\"%s\"/><app latestversion=\"%s\"/></settings>",
					ip, mData.getAttribute("lat"), mData.getAttribute("lon"), mLatestVersion));
		} else if (path.equals("servers")) {
			StringBuilder xml = new StringBuilder("<settings><servers>");
			NodeList servers = mData.getElementsByTagName("server");
			for (int i = 0; i < servers.getLength(); i++) {
				Element server = (Element) servers.item(i);
				xml.append(String.format("<server id=\"%s\" name=\"%s\" sponsor=\"%s\" url=\"%supload.php\" lat=\"%s\" lon=\"%s\"/>",
						server.getAttribute("id"), server.getAttribute("name"), server.getAttribute("sponsor"),
						getBaseUrl(), server.getAttribute("lat"), server.getAttribute("lon")));
			}
			reply(exchange, xml.append("</servers></settings>").toString());
		} else if (path.equals("latency.txt")) {
			reply(exchange, "test=test");
		} else if (path.equals("download")) {
			String query = exchange.getRequestURI().getQuery();
			long size = Long.parseLong(query.substring(query.indexOf("size=") + 5));
			exchange.sendResponseHeaders(200, size);
			OutputStream out = exchange.getResponseBody();
			byte[] chunk = new byte[16 * 1024];
			for (int i = 0; i < chunk.length; i++) {
				chunk[i] = (byte) ('a' + i % 26);
			}
			for (long sent = 0; sent < size; sent += chunk.length) {
				out.write(chunk, 0, (int) Math.min(chunk.length, size - sent));
			}
			out.close();
		} else if (path.equals("upload.php")) {
			long received = 0;
			InputStream in = exchange.getRequestBody();
			byte[] buffer = new byte[64 * 1024];
			int read;
			while ((read = in.read(buffer)) > 0) {
				received += read;
			}
			mLastUploadBytes = received;
			reply(exchange, "size=" + received);
		} else if (path.equals("result")) {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			int id = mNextResultId.getAndIncrement();
			synchronized (this) {
				mPostedResults.add("id=" + id + "&" + body);
			}
			reply(exchange, Integer.toString(id));
		} else {
			exchange.sendResponseHeaders(404, -1);
		}
	}

	private static void reply(HttpExchange exchange, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
