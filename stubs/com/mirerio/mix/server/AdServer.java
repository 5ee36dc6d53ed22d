/*
 * Stand-in for the ad server that the SDK talks to (an ad service, which is not rebuilt here).
 * A small HTTP server on loopback that serves the one ad its caller gives it and keeps every
 * request it got. The SDK finds it through the system property mix.server (see url()).
 */
package com.mirerio.mix.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class AdServer {

	/** The ad served; html names each resource as [[[name]]], and each is served at res/name. */
	public static final class Ad {
		public String id = "1001";
		public String actId = "2001";
		public String updateTime = "2026-01-01 00:00:00";
		public int tpVersion = 1;
		public String doubleCheck = "0";
		public String mobileCheck = "0";
		public String html = "";
		public final Map<String, byte[]> resources = new LinkedHashMap<String, byte[]>();
	}

	private final HttpServer server;
	private final List<String> requests = new ArrayList<String>();
	private volatile Ad ad;

	public AdServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String url() {
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
	}

	/** The ad to serve; null serves none. */
	public void setAd(Ad ad) {
		this.ad = ad;
	}

	/** Every request got so far, as path and query. */
	public List<String> requests() {
		synchronized (requests) {
			return new ArrayList<String>(requests);
		}
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getRawPath().substring(1);
		String query = String.valueOf(exchange.getRequestURI().getRawQuery());
		synchronized (requests) {
			requests.add(exchange.getRequestURI().toString());
		}
		Headers headers = exchange.getResponseHeaders();
		Ad ad = this.ad;
		int status = 200;
		byte[] body = new byte[0];
		if ((path.equals("open") || path.equals("ad")) && ad == null) {
			headers.add("G-PluType", "-1");
			headers.add("G-ErrorNum", "404");
		} else if (path.equals("open") && query.contains("type=header")) {
			addHeaders(headers, ad);
		} else if (path.equals("open")) {
			Map<String, Object> imgs = new LinkedHashMap<String, Object>();
			for (String name : ad.resources.keySet()) {
				imgs.put(name, url() + "res/" + name);
			}
			Map<String, Object> json = new LinkedHashMap<String, Object>();
			json.put("html", ad.html);
			json.put("imgs", new JSONObject(imgs));
			json.put("static", new JSONObject());
			body = new JSONObject(json).toString().getBytes(StandardCharsets.UTF_8);
		} else if (path.equals("ad")) {
			addHeaders(headers, ad);
			String html = ad.html;
			for (String name : ad.resources.keySet()) {
				html = html.replace("[[[" + name + "]]]", url() + "res/" + name);
			}
			body = html.getBytes(StandardCharsets.UTF_8);
		} else if (path.startsWith("res/")) {
			byte[] resource = ad == null ? null : ad.resources.get(path.substring(4));
			if (resource == null) {
				status = 404;
			} else {
				body = resource;
			}
		}
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private void addHeaders(Headers headers, Ad ad) {
		headers.add("G-ObjID", ad.id);
		headers.add("G-UpdateTime", ad.updateTime);
		headers.add("G-ActID", ad.actId);
		headers.add("G-PluType", "1");
		headers.add("G-Tp-Var", String.valueOf(ad.tpVersion));
		headers.add("G-FailUrl", url() + "fail?oid=" + ad.id);
		headers.add("G-ImpInfoUrl", url() + "imp?oid=" + ad.id);
		headers.add("G-DoubleCheck", ad.doubleCheck);
		headers.add("G-MobileCheck", ad.mobileCheck);
	}
}
