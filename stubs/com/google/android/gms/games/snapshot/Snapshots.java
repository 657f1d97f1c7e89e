// Stand-in for Google Play services (Play Games): saved games of the local player, kept in memory: the
// version on the server and the one this device last saw. They differ when another device saved
// (writeFromAnotherDevice, called by the host in its place); the next open then answers with a
// conflict. A client that is not connected gets STATUS_CLIENT_RECONNECT_REQUIRED from an open, and
// resolving a conflict with it throws IllegalStateException, as the service does. Cover images
// are served as PNG by a small HTTP server on 127.0.0.1 (free port, daemon thread).
package com.google.android.gms.games.snapshot;

import android.graphics.Bitmap;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Snapshots {
    public interface OpenSnapshotResult extends Result {
        Snapshot getSnapshot();

        Snapshot getConflictingSnapshot();

        String getConflictId();
    }

    public interface CommitSnapshotResult extends Result {
        SnapshotMetadata getSnapshotMetadata();
    }

    private final Map<String, Snapshot> mServer = new HashMap<>();
    private final Map<String, Snapshot> mLocal = new HashMap<>();
    private ServerSocket mImageServer;
    private final Map<String, byte[]> mImages = new ConcurrentHashMap<>();

    private static PendingResult<OpenSnapshotResult> opened(final int statusCode, final Snapshot snapshot, final Snapshot conflicting) {
        return new PendingResult<OpenSnapshotResult>(new OpenSnapshotResult() {
            public Status getStatus() {
                return new Status(statusCode);
            }

            public Snapshot getSnapshot() {
                return snapshot;
            }

            public Snapshot getConflictingSnapshot() {
                return conflicting;
            }

            public String getConflictId() {
                return conflicting != null ? snapshot.getMetadata().getUniqueName() : null;
            }
        });
    }

    public synchronized PendingResult<OpenSnapshotResult> open(GoogleApiClient client, String fileName, boolean createIfMissing) {
        if (!client.isConnected()) {
            return opened(GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED, null, null);
        }
        Snapshot server = mServer.get(fileName);
        Snapshot local = mLocal.get(fileName);
        if (server == null) {
            if (!createIfMissing) {
                return opened(GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND, null, null);
            }
            return opened(GamesStatusCodes.STATUS_OK, new Snapshot(new byte[0], new SnapshotMetadata(fileName, null, 0, null)), null);
        }
        if (local != null && local != server) {
            return opened(GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT, server.copy(), local.copy());
        }
        mLocal.put(fileName, server);
        return opened(GamesStatusCodes.STATUS_OK, server.copy(), null);
    }

    public PendingResult<OpenSnapshotResult> open(GoogleApiClient client, SnapshotMetadata metadata) {
        return open(client, metadata.getUniqueName(), false);
    }

    public synchronized PendingResult<CommitSnapshotResult> commitAndClose(GoogleApiClient client, Snapshot snapshot,
            SnapshotMetadataChange change) {
        SnapshotMetadata old = snapshot.getMetadata();
        final SnapshotMetadata metadata = new SnapshotMetadata(old.getUniqueName(),
                change.mDescription != null ? change.mDescription : old.getDescription(),
                change.mPlayedTimeMillis != null ? change.mPlayedTimeMillis : old.getPlayedTime(),
                change.mCoverImage != null ? serve(change.mCoverImage) : old.getCoverImageUrl());
        store(new Snapshot(snapshot.readFully(), metadata));
        return new PendingResult<CommitSnapshotResult>(new CommitSnapshotResult() {
            public Status getStatus() {
                return new Status(GamesStatusCodes.STATUS_OK);
            }

            public SnapshotMetadata getSnapshotMetadata() {
                return metadata;
            }
        });
    }

    /** Closes a snapshot that was only read; nothing here is held open by it. */
    public void discardAndClose(GoogleApiClient client, Snapshot snapshot) {
    }

    /** Keeps the chosen version on both sides; the conflict id is the snapshot's name. */
    public synchronized PendingResult<OpenSnapshotResult> resolveConflict(GoogleApiClient client, String conflictId, Snapshot snapshot) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        Snapshot chosen = snapshot.copy();
        store(chosen);
        return opened(GamesStatusCodes.STATUS_OK, chosen.copy(), null);
    }

    private void store(Snapshot snapshot) {
        mServer.put(snapshot.getMetadata().getUniqueName(), snapshot);
        mLocal.put(snapshot.getMetadata().getUniqueName(), snapshot);
    }

    /** Another device of the local player saves these contents (as written by writeBytes) under this name. */
    public synchronized void writeFromAnotherDevice(String fileName, byte[] contents, String description, long playedTime) {
        mServer.put(fileName, new Snapshot(contents.clone(), new SnapshotMetadata(fileName, description, playedTime, null)));
    }

    private String serve(Bitmap image) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        String path = "/cover/" + (mImages.size() + 1) + ".png";
        mImages.put(path, png.toByteArray());
        try {
            if (mImageServer == null) {
                mImageServer = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
                Thread thread = new Thread(this::serveImages, "cover-image-server");
                thread.setDaemon(true);
                thread.start();
            }
        } catch (IOException e) {
            return null;
        }
        return "http://127.0.0.1:" + mImageServer.getLocalPort() + path;
    }

    /** Answers each GET of a cover image path with the PNG, anything else with 404. */
    private void serveImages() {
        while (true) {
            try (Socket socket = mImageServer.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                String[] request = in.readLine().split(" ");
                for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
                }
                byte[] png = request.length > 1 ? mImages.get(request[1]) : null;
                OutputStream out = socket.getOutputStream();
                out.write(((png != null ? "HTTP/1.0 200 OK\r\nContent-Type: image/png\r\nContent-Length: " + png.length
                        : "HTTP/1.0 404 Not Found\r\nContent-Length: 0") + "\r\nConnection: close\r\n\r\n")
                        .getBytes(StandardCharsets.ISO_8859_1));
                if (png != null) {
                    out.write(png);
                }
                out.flush();
            } catch (IOException | RuntimeException e) {
                // A broken request ends only its own connection.
            }
        }
    }
}
