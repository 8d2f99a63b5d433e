package com.torrotix.ud.client;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Stand-in for the deployment server behind the client: its answers are files in the folder the
 * server URI names (file:<folder>, stubs/server). token.json holds the token the server accepts;
 * the clients send it as the password, a JSON body {"token" : "..."}. A path the folder lacks is
 * the server's "not found".
 */
final class StandInServer {

    private final Path folder;

    StandInServer(URI url, String user, String password) {
        this.folder = Paths.get(url);
        try {
            String token = new JSONObject(password).getString("token");
            if (!token.equals(readJson("token.json").getString("token"))) {
                throw new IllegalStateException("401 Unauthorized: the server does not accept the token of user " + user);
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("401 Unauthorized: " + e.getMessage(), e);
        }
    }

    JSONObject readJson(String path) throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(find(path)), StandardCharsets.UTF_8));
    }

    void copy(String path, File destination) throws IOException {
        Files.copy(find(path), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private Path find(String path) throws IOException {
        Path file = folder.resolve(path);
        if (!Files.isRegularFile(file)) {
            throw new IOException("404 Not Found: " + path);
        }
        return file;
    }
}
