/*
 * Builds server clients that all share one base URL from AH_WEB_URL and one credential pair, whose
 * password is a JSON object carrying the AUTH_TOKEN value. The environment is read once, when the
 * class loads. Each getter makes a new URI and client, throwing URISyntaxException for a malformed
 * URL.
 */
package com.ibm.torrotix.zos.common.util;

import com.torrotix.ud.client.ComponentClient;
import com.torrotix.ud.client.EnvironmentClient;
import com.torrotix.ud.client.ResourceClient;
import com.torrotix.ud.client.VersionClient;

import java.net.URI;
import java.net.URISyntaxException;

public class UdClientHelper {
	
	public static final String UD_USER = "PasswordIsAuthToken";
	public static final String UD_PASS = "{\"token\" : \"" + System.getenv("AUTH_TOKEN") + "\"}";
	public static final String WEB_URL = System.getenv("AH_WEB_URL");


	public static ResourceClient getResourceClient() throws URISyntaxException{
		return new ResourceClient(new URI(WEB_URL), UD_USER, UD_PASS);
	}

	public static VersionClient getVersionClient() throws URISyntaxException{
		return new VersionClient(new URI(WEB_URL), UD_USER, UD_PASS);
	}

	public static EnvironmentClient getEnvironmentClient() throws URISyntaxException{
		return new EnvironmentClient(new URI(WEB_URL), UD_USER, UD_PASS);
	}

	public static ComponentClient getComponentClient() throws URISyntaxException{
		return new ComponentClient(new URI(WEB_URL), UD_USER, UD_PASS);
	}
	
}
