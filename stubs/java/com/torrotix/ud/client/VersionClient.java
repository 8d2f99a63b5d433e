package com.torrotix.ud.client;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import org.codehaus.jettison.json.JSONException;

/**
 * Stand-in for the deployment server client's component versions: versions/<versionId>.json is a
 * version's record, versions/<versionId>/ holds its files (see StandInServer).
 */
public class VersionClient {

    private final StandInServer server;

    public VersionClient(URI url, String clientUser, String clientPassword) {
        this.server = new StandInServer(url, clientUser, clientPassword);
    }

    /**
     * Downloads one file of the version's artifacts, e.g. packageManifest.xml, to the destination.
     */
    public void downloadVersionFile(String versionId, String filePath, File destination) throws IOException, JSONException {
        server.readJson("versions/" + versionId + ".json");
        server.copy("versions/" + versionId + "/" + filePath, destination);
    }
}
