package com.mirerio.mix;

final class AdConfig {

	// The ad server's address, ending in '/', from the system property mix.server.
	protected static String getBaseUrl() {
		String url = System.getProperty("mix.server", "http://localhost:8080/");
		return url.endsWith("/") ? url : url + "/";
	}
}
