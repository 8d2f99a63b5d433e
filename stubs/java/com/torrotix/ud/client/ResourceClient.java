package com.torrotix.ud.client;

import java.net.URI;

/**
 * Stand-in for the deployment server client's resources (records under resources/ of the stand-in
 * server's folder, see StandInServer).
 */
public class ResourceClient {

    private final StandInServer server;

    public ResourceClient(URI url, String clientUser, String clientPassword) {
        this.server = new StandInServer(url, clientUser, clientPassword);
    }
}
