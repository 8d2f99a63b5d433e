package com.torrotix.ud.client;

import java.net.URI;

/**
 * Stand-in for the deployment server client's environments (records under environments/ of the stand-in
 * server's folder, see StandInServer).
 */
public class EnvironmentClient {

    private final StandInServer server;

    public EnvironmentClient(URI url, String clientUser, String clientPassword) {
        this.server = new StandInServer(url, clientUser, clientPassword);
    }
}
