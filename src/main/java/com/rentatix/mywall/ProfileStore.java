/*
 * Persists the imported subscription profile as one JSON object in a no-backup AtomicFile, so a
 * save either fully replaces the earlier file or leaves it as it was. load and save are
 * synchronized on the store, and both cap the payload at 2 MiB. save turns any encoding or write
 * error into a STORAGE failure. load lets parse and I/O errors propagate, and returns null only
 * when no profile file exists.
 */
package com.rentatix.mywall;

import android.content.Context;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Durable storage for the imported profile and its metadata. */
final class ProfileStore {
    /**
     * 2 MiB, that is 2,097,152 bytes, enforced on read before buffering more and on write before
     * the file is opened.
     */
    private static final int MAX_BYTES = 2 * 1024 * 1024;
    private final AtomicFile file;

    ProfileStore(Context context) {
        file = new AtomicFile(new File(context.getNoBackupFilesDir(), "profile.json"));
    }

    synchronized Subscription.Profile load() throws IOException, JSONException, Subscription.Failure {
        try (FileInputStream input = file.openRead()) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // Checked before each append, so an oversized file fails without more than the
                // limit ever being held in memory.
                if (output.size() + read > MAX_BYTES) {
                    throw new IOException();
                }
                output.write(buffer, 0, read);
            }
            JSONObject root = new JSONObject(
                    new String(output.toByteArray(), StandardCharsets.UTF_8));
            JSONArray nodeArray = root.getJSONArray("nodes");
            // A stored profile with an empty node list is treated as unreadable.
            if (nodeArray.length() <= 0) {
                throw new IOException();
            }
            List<String> nodes = new ArrayList<>();
            for (int index = 0; index < nodeArray.length(); index++) {
                nodes.add(nodeArray.getString(index));
            }
            // usage is optional, but when it is present all four fields are required.
            JSONObject usageJson = root.optJSONObject("usage");
            Subscription.Usage usage = usageJson == null ? null
                    : new Subscription.Usage(usageJson.getLong("upload"),
                            usageJson.getLong("download"), usageJson.getLong("total"),
                            usageJson.getLong("reset"));
            return new Subscription.Profile(
                    Subscription.parseAddress(root.getString("url")),
                    root.getString("configuration"),
                    List.copyOf(nodes), root.getLong("updatedAt"),
                    root.isNull("deviceCode") ? null : root.getLong("deviceCode"), usage,
                    root.isNull("expiresAt") ? null : root.getLong("expiresAt"));
        } catch (FileNotFoundException error) {
            // A missing file means nothing was saved yet and yields null; if the base file does
            // exist, the read error is rethrown instead.
            if (file.getBaseFile().exists()) {
                throw error;
            }
            return null;
        }
    }

    synchronized void save(Subscription.Profile profile) throws Subscription.Failure {
        FileOutputStream output = null;
        try {
            JSONObject usageJson = null;
            Subscription.Usage usage = profile.usage();
            if (usage != null) {
                usageJson = new JSONObject()
                        .put("upload", usage.uploaded())
                        .put("download", usage.downloaded())
                        .put("total", usage.total())
                        .put("reset", usage.resetEpoch());
            }
            byte[] bytes = new JSONObject()
                    .put("url", profile.address().toString())
                    .put("configuration", profile.configuration())
                    .put("nodes", new JSONArray(profile.nodeNames()))
                    .put("updatedAt", profile.updatedAt())
                    .put("deviceCode", profile.deviceCode())
                    .put("usage", usageJson)
                    .put("expiresAt", profile.expiresAt())
                    .toString().getBytes(StandardCharsets.UTF_8);
            if (bytes.length > MAX_BYTES) {
                throw new IOException();
            }
            // startWrite and finishWrite commit the new content as a whole; on error, failWrite
            // discards the partial write.
            output = file.startWrite();
            output.write(bytes);
            file.finishWrite(output);
        } catch (IOException | JSONException error) {
            file.failWrite(output);
            throw new Subscription.Failure(Subscription.Problem.STORAGE);
        }
    }
}
