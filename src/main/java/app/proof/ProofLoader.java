/*
 * Checks a picked file (mode 0) or a folder tree (mode 1) against the server and hands the outcome
 * to the UI through screen.runOnUi, tagged with requestId. For a file, it first sniffs the start
 * of the stream: an exported proof is parsed and looked up by its hash, and any other file is
 * hashed with cancellable progress and then verified. For a folder, every file is hashed into a
 * Manifest whose digest is checked first, with per-file batch lookups as a fallback. Network
 * failures become an offline flag rather than errors. A proof already held in
 * activity.importedProof is re-fetched and used only when its hash matches.
 */
package app.proof;

import android.net.Uri;

import ch.galmerio.hcproof.MainActivity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/** Hashes a picked file or folder, looks it up on the server and posts the result to the UI. */
public final class ProofLoader implements Runnable {
    /**
     * 0 for the single-file constructor and 1 for the folder one; run picks its branch from this
     * value.
     */
    public final int mode;
    public final ProofVerifier screen;
    public final Uri uri;
    /**
     * Holds a ExportTarget in mode 0 and the source name String in mode 1, and run casts it to
     * match.
     */
    public final Object request;
    public final int requestId;
    public final ProgressThrottle callback;
    /**
     * Passed to listFiles and to the progress wrappers so that they can see a cancel request.
     */
    public final AtomicBoolean cancelled;

    public ProofLoader(ProofVerifier screen, Uri uri, ExportTarget file, int requestId,
                       ProgressThrottle callback, AtomicBoolean cancelled) {
        this.mode = 0;
        this.screen = screen;
        this.uri = uri;
        this.request = file;
        this.requestId = requestId;
        this.callback = callback;
        this.cancelled = cancelled;
    }

    public ProofLoader(ProofVerifier screen, Uri uri, AtomicBoolean cancelled,
                       ProgressThrottle callback, int requestId, String sourceName) {
        this.mode = 1;
        this.screen = screen;
        this.uri = uri;
        this.cancelled = cancelled;
        this.callback = callback;
        this.requestId = requestId;
        this.request = sourceName;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                ExportTarget file = (ExportTarget) request;
                MainActivity activity = screen.activity;
                try {
                    // Only the first 4096 bytes are read to decide whether the file is an exported
                    // proof. A single read may return fewer bytes, or -1 on an empty stream, and
                    // headCount passes that count on.
                    byte[] head = new byte[4096];
                    int headCount;
                    try (InputStream input = ProofUtils.openInputStream(activity, uri)) {
                        headCount = input.read(head);
                    }
                    if (ProofDocument.isProofFile(file.name, head, headCount)) {
                        String json;
                        // The stream is reopened because the sniffing read has already consumed
                        // the head.
                        try (InputStream input = ProofUtils.openInputStream(activity, uri)) {
                            // Reads at most 512 MiB of proof JSON.
                            json = new String(
                                    MainActivity.readLimited(input, 536870912L),
                                    StandardCharsets.UTF_8
                            );
                        }
                        ProofDocument imported;
                        try {
                            imported = ProofDocument.parse(json);
                        } catch (Exception exception) {
                            // A proof file that fails to parse shows the bad-proof-file toast
                            // instead of an error report.
                            screen.runOnUi(requestId, new ErrorToastRunnable(screen, 0));
                            return;
                        }
                        JsonObject serverProof = null;
                        // Stays true unless getProof returns, so a network failure still shows the
                        // imported proof, only without server data.
                        boolean offline = true;
                        try {
                            serverProof = activity.store.newApiClient().getProof(imported.hash);
                            offline = false;
                        } catch (IOException ignored) {
                        }
                        screen.runOnUi(requestId, new ProofDisplayRunnable(screen, imported, serverProof, offline));
                        return;
                    }
                    HashedFile hashed = ChunkHasher.hashStream(
                            ProofUtils.openInputStream(activity, uri),
                            new CancelableProgress(callback, file, cancelled)
                    );
                    // The extra image hash is computed only for category 1 files; all other files
                    // send null.
                    String exifHash = MimeTypes.categoryOf(file.mimeType, file.name) == 1
                            ? ProofUtils.imageFingerprint(activity.getContentResolver(), uri)
                            : null;
                    ProofDocument imported = activity.importedProof;
                    JsonObject serverProof;
                    IOException lookupError;
                    // A lookup failure is kept in lookupError and handed to VerificationRenderer
                    // instead of ending the task.
                    try {
                        ApiClient apiClient = activity.store.newApiClient();
                        serverProof = apiClient.verifyHash(hashed.hash, exifHash, hashed.chunkRoot);
                        lookupError = null;
                    } catch (IOException exception) {
                        lookupError = exception;
                        serverProof = null;
                    }
                    JsonObject candidate;
                    boolean offline;
                    // With no imported proof there is nothing to fetch, so offline stays false;
                    // with one, offline reports whether its re-fetch failed.
                    if (imported != null) {
                        offline = true;
                        try {
                            ApiClient apiClient = activity.store.newApiClient();
                            candidate = apiClient.getProof(imported.hash);
                            offline = false;
                        } catch (IOException ignored) {
                            candidate = null;
                        }
                    } else {
                        offline = false;
                        candidate = null;
                    }
                    // The re-fetched proof counts only when its hash matches the imported proof;
                    // otherwise null is passed as the bound proof.
                    JsonObject boundServerProof = ProofVerifier.hashMatches(imported, candidate) ? candidate : null;
                    screen.runOnUi(requestId, new VerificationRenderer(screen, file, hashed, serverProof, lookupError, imported, boundServerProof, offline));
                } catch (ReadException ignored) {
                    // A ReadException ends the task without a report.
                } catch (Exception exception) {
                    screen.runOnUi(requestId, new ErrorReportTask(screen, exception, 0));
                }
                break;
            }
            default: {
                String sourceName = (String) request;
                MainActivity activity = screen.activity;
                try {
                    ArrayList<ExportTarget> files = ProofUtils.listFiles(activity, uri, cancelled);
                    // Negative sizes count as zero, so unknown sizes don't shrink the total used
                    // for progress.
                    long totalBytes = 0L;
                    for (ExportTarget file : files) {
                        totalBytes += Math.max(0L, file.length);
                    }
                    ArrayList<FileEntry> entries = new ArrayList<>();
                    // offset counts the bytes hashed so far, so each file's progress continues the
                    // overall bar. With sizes 100 and 300, totalBytes is 400 and the second file
                    // starts at offset 100. offset advances by hashed.size, which can differ from
                    // file.size.
                    long offset = 0L;
                    for (ExportTarget file : files) {
                        HashedFile hashed = ChunkHasher.hashStream(
                                ProofUtils.openInputStream(activity, file.uri),
                                new OffsetProgress(callback, offset, totalBytes, cancelled)
                        );
                        entries.add(new FileEntry(file.path, hashed.hash, hashed.size));
                        offset += hashed.size;
                    }
                    // Checked after hashing, so a folder that yields no files shows the
                    // empty-folder toast.
                    if (entries.isEmpty()) {
                        screen.runOnUi(requestId, new ErrorToastRunnable(screen, 1));
                        return;
                    }
                    Manifest manifest = Manifest.fromEntries(entries);
                    ProofDocument imported = activity.importedProof;
                    ApiClient apiClient = activity.store.newApiClient();
                    HashMap<String, JsonObject> batchResponses = new HashMap<>();
                    Manifest boundManifest = null;
                    JsonObject boundProof = null;
                    JsonObject folderResponse = null;
                    boolean offline;
                    try {
                        folderResponse = apiClient.verifyHash(manifest.digest, null, null)
                                .getObject("exact");
                        if (imported != null) {
                            boundProof = apiClient.getProof(imported.hash);
                            // A bound manifest needs both a matching server proof and a parsed
                            // manifest whose digest equals the imported hash; otherwise
                            // boundManifest stays null.
                            if (ProofVerifier.hashMatches(imported, boundProof)) {
                                Manifest parsed = Manifest.parse(imported.manifest);
                                if (parsed != null && parsed.digest.equals(imported.hash)) {
                                    boundManifest = parsed;
                                }
                            } else {
                                // A server proof whose hash does not match is dropped.
                                boundProof = null;
                            }
                        }
                        // Per-file lookups run only when neither the folder digest nor a bound
                        // manifest gave an answer. For example, 2500 hashes go out as sublists of
                        // 1000, 1000 and 500.
                        if (folderResponse == null && boundManifest == null) {
                            ArrayList<String> hashes = new ArrayList<>();
                            for (FileEntry entry : manifest.files) {
                                hashes.add(entry.hash);
                            }
                            // Looks up the file hashes in batches of 1000.
                            for (int index = 0; index < hashes.size(); index += 1000) {
                                JsonObject batch = apiClient.verifyBatch(
                                        hashes.subList(index, Math.min(hashes.size(), index + 1000))
                                );
                                for (String hash : batch.keySet()) {
                                    JsonObject value = batch.getObject(hash);
                                    // Null entries in a batch answer are skipped, so
                                    // batchResponses holds only hashes the server reported on.
                                    if (value != null) batchResponses.put(hash, value);
                                }
                            }
                        }
                        // Reached only if every request above succeeded. An IOException partway
                        // through sets offline but keeps whatever folderResponse, boundProof or
                        // batch results were already filled in.
                        offline = false;
                    } catch (IOException ignored) {
                        offline = true;
                    }
                    screen.runOnUi(requestId, new FolderReportTask(screen, sourceName, manifest, folderResponse, boundManifest, imported, boundProof, batchResponses, offline));
                } catch (ReadException ignored) {
                    // A ReadException ends the task without a report.
                } catch (Exception exception) {
                    screen.runOnUi(requestId, new ErrorReportTask(screen, exception, 1));
                }
                break;
            }
        }
    }
}
