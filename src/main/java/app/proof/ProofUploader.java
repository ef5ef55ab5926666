/*
 * Turns picked files or a folder into signed proof entries, stores them and submits them to the
 * server, then later polls the server for their status. importFiles hashes every file first and
 * builds entries, or one package entry from a folder manifest. It then signs them all with the
 * device key, stores them and hands the queue to submitBatch, which sends them and counts each
 * outcome in a SubmitResult. Entries whose send fails stay in the store, where syncPending can
 * pick them up again; syncPending and refreshStatus fetch server replies that applyResponse merges
 * into the entries. The static running flag is set around importFiles by its caller, and it keeps
 * syncPending from submitting while an import is in progress.
 */
package app.proof;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.media.MediaMetadataRetriever;

import ch.galmerio.hcproof.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Hashes, signs and submits proofs. Signing happens only after the whole batch is hashed; every entry
 * of a batch is signed with the same device key.
 */
public final class ProofUploader {

    /** Set while an import is running; background sync then skips submitting local entries. */
    public static final AtomicBoolean running = new AtomicBoolean();

    /**
     * The application context is held rather than the activity; it is used for content streams,
     * media metadata and thumbnails.
     */
    public final Context context;
    public final ProofStore store;

    public ProofUploader(MainActivity activity) {
        context = activity.getApplicationContext();
        store = ProofStore.getInstance(activity);
    }

    /**
     * Synchronization of pending proofs: submits local entries and queries the latest statuses of known hashes.
     * Returns whether any state changed.
     */
    public final boolean syncPending(String returnId) {
        // Becomes true when any submission or server refresh changed stored state; it is returned
        // on every path, including the early return when a status query fails.
        boolean syncedSubmission = false;

        // Submit locally signed entries unless an import is running.
        synchronized (ProofUploader.this) {
            // Collecting and submitting run while holding this uploader's monitor, so two sync
            // calls on the same instance never submit the same local entries at once.
            ArrayList<SealRecord> localItems = new ArrayList<>();
            if (!running.get()) {
                for (SealRecord be : store.copyItems()) {
                    // Only entries that can be sent right away qualify: those with a signature to
                    // build the request from, or with a stored request body to resend.
                    if (be.isLocal() && (be.signature != null || be.legacyBody != null)) {
                        localItems.add(be);
                    }
                }
                if (!localItems.isEmpty()) {
                    try {
                        SubmitResult sr = new SubmitResult();
                        submitBatch(localItems, DeviceKey.getInstance(), sr);
                        // Counts as a change when at least one entry was accepted or rejected;
                        // failures alone do not.
                        syncedSubmission = sr.submitted + sr.rejected > 0;
                    } catch (Exception e) {
                        // Opportunistic.
                    }
                }
            }
        }

        ApiClient api = store.newApiClient();
        String myDeviceFp = null;
        try {
            DeviceKey key = DeviceKey.getInstance();
            byte[] raw = Crypto.base64UrlDecode(key.publicKeyX);
            byte[] rawY = Crypto.base64UrlDecode(key.publicKeyY);
            // The fingerprint is the first 32 hex characters of Crypto.sha256Concat over the
            // decoded X and Y coordinates; it stays null when there is no key and is passed to
            // applyJson as the default device.
            myDeviceFp = Crypto.toHex(Crypto.sha256Concat(raw, rawY)).substring(0, 32);
        } catch (Exception e) {
            // No device key available.
        }

        ArrayList<SealRecord> cid = new ArrayList<>();
        for (SealRecord be : store.copyItems()) {
            // Pending entries already known to the server are the ones whose status may have moved
            // on.
            if (be.isPending() && !be.isLocal()) {
                cid.add(be);
            }
        }
        ArrayList<SealRecord> verifyCursor = new ArrayList<>();
        // Hashes go to verifyBatch in slices of 1000, so 2500 pending entries make three calls of
        // 1000, 1000 and 500. A failed call ends the sync at once, which means neither the full
        // fetches nor the returnId refresh run.
        for (int i = 0; i < cid.size(); i += 1000) {
            List<SealRecord> chunk = cid.subList(i, Math.min(cid.size(), i + 1000));
            ArrayList hashes = new ArrayList();
            for (SealRecord be : chunk) {
                hashes.add(be.hash);
            }
            JsonObject batch;
            try {
                batch = api.verifyBatch(hashes);
            } catch (Exception e) {
                return syncedSubmission;
            }
            for (SealRecord be : chunk) {
                JsonObject m = batch.getObject(be.hash);
                // Hashes that the reply does not mention are left untouched.
                if (m == null) {
                    continue;
                }
                // A missing status counts as unchanged.
                String newStatus = m.getStringOr("status", be.status);
                // Refresh when the status changed or a submitted proof still lacks its txHash.
                if (!newStatus.equals(be.status) || ("submitted".equals(newStatus) && be.txHash == null)) {
                    verifyCursor.add(be);
                }
            }
        }
        ArrayList<SealRecord> mutated = new ArrayList<>();
        int cap = 0;
        for (SealRecord be : verifyCursor) {
            // At most 40 full proofs are fetched per sync: cap reaches 40 after the 40th fetch, so
            // the 41st iteration breaks and the rest wait for the next sync.
            if (cap++ >= 40) {
                break;
            }
            try {
                JsonObject full = api.getProof(be.hash);
                if (full != null) {
                    applyResponse(be, full, myDeviceFp, false);
                    mutated.add(be);
                    syncedSubmission = true;
                }
            } catch (Exception e) {
                // The first failure stops further fetches, but entries already updated are still
                // stored below.
                break;
            }
        }
        if (!mutated.isEmpty()) {
            // The entries were updated with save=false, so they are persisted here together in one
            // call.
            store.restoreItems(mutated);
        }

        // The requested entry is refreshed too; a change of hasNewer or status counts as a change.
        if (returnId != null) {
            SealRecord be = store.findById(returnId);
            // Only synced entries are refreshed, and the entry is saved directly because
            // save=true.
            if (be != null && be.isSynced()) {
                try {
                    JsonObject full = api.getProof(be.hash);
                    if (full != null) {
                        boolean prevNewer = be.hasNewer;
                        String prevStatus = be.status;
                        applyResponse(be, full, myDeviceFp, true);
                        // The comparison uses values captured before applyResponse changed the
                        // entry in place.
                        syncedSubmission |= prevNewer != be.hasNewer || !prevStatus.equals(be.status);
                    }
                } catch (Exception e) {
                    // Offline.
                }
            }
        }
        return syncedSubmission;
    }

    /**
     * Fetches one proof and merges it into the entry, saving it. Returns the server object, or
     * null if the server returned none or on any exception, including a missing device key; in
     * that case the entry stays unchanged even though the fetch succeeded.
     */
    public final JsonObject refreshStatus(SealRecord entry) {
        try {
            ApiClient api = store.newApiClient();
            JsonObject m = api.getProof(entry.hash);
            if (m != null) {
                DeviceKey key = DeviceKey.getInstance();
                byte[] raw = Crypto.base64UrlDecode(key.publicKeyX);
                byte[] rawY = Crypto.base64UrlDecode(key.publicKeyY);
                String myFp = Crypto.toHex(Crypto.sha256Concat(raw, rawY)).substring(0, 32);
                applyResponse(entry, m, myFp, true);
            }
            return m;
        } catch (Exception e) {
            return null;
        }
    }

    /** Applies the server's reply to the entry and stores it; optionally saves the entry and the index. */
    public final void applyResponse(SealRecord entry, JsonObject m, String defaultDevice, boolean save) {
        entry.applyJson(m, defaultDevice);
        // The raw reply is saved under the entry's hash on every call, whether or not the entry
        // itself is saved.
        store.saveBundle(m, entry.hash);
        if (save) {
            // The item update and the index write happen under the store's lock, so another writer
            // locking the store cannot slip in between them.
            synchronized (store) {
                store.putItem(entry);
                store.saveIndex();
            }
        }
    }

    /**
     * Marks one entry rejected and counts it. A null entry, as from a hash lookup that found
     * nothing, is ignored and not counted. Only the first error code and message of a result are
     * kept; later rejections leave them as they are.
     */
    public static void markRejected(SealRecord entry, String code, String msg, SubmitResult result) {
        if (entry == null) {
            return;
        }
        entry.status = "rejected";
        entry.error = code;
        entry.errorMsg = msg;
        result.rejected++;
        if (result.errorCode == null) {
            result.errorCode = code;
            result.errorMessage = msg;
        }
    }

    /**
     * Batch import: hashes the batch's files (or a folder as one package), signs every new entry with the
     * device key and submits them.
     */
    public final SubmitResult importFiles(RecordingInfo batch, LabelResolver resolver, AtomicBoolean cancelled)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, SignatureException, UnrecoverableKeyException, CertificateException {
        Context context = ProofUploader.this.context;
        SubmitResult result = new SubmitResult();
        DeviceKey key = DeviceKey.getInstance();
        // The device id for the new entries is computed the same way as in syncPending and
        // submitBatch.
        String keyId = Crypto.toHex(Crypto.sha256Concat(Crypto.base64UrlDecode(key.publicKeyX),
                Crypto.base64UrlDecode(key.publicKeyY))).substring(0, 32);

        int count = batch.entries.size();
        SealProgress prog = new SealProgress();
        prog.phase = "hash";
        prog.total = count;
        prog.startTime = System.currentTimeMillis();
        // Progress starts with the sum of all known lengths, and files of unknown length (zero or
        // less) are added after hashing. Example: lengths 100, -1 and 50 start totalBytes at 150;
        // hashing a 70-byte second file raises it to 220.
        for (ExportTarget rf : batch.entries) {
            if (rf.length > 0) {
                prog.totalBytes += rf.length;
            }
        }
        long captured = System.currentTimeMillis();
        // This one-element array is created once, so every file's ProgressTicker shares the same
        // mutable holder.
        long[] lastHashTick = new long[]{0L};
        ArrayList<SealRecord> submitQueue = new ArrayList<>();
        ArrayList<FileEntry> manifestFiles = new ArrayList<>();
        // Content hashes already seen in this batch, used to skip repeated content.
        HashSet<String> folded = new HashSet<>();
        // Bytes hashed by earlier files, passed to each ticker as its starting offset.
        long importedBytes = 0L;
        for (int i = 0; i < count; i++) {
            // Cancellation is checked before each file. Returning here leaves nothing signed,
            // stored or submitted, though proof files and thumbnails already written remain.
            if (cancelled.get()) {
                result.cancelled = true;
                return result;
            }
            ExportTarget rf = batch.entries.get(i);
            prog.index = i;
            prog.fileName = rf.name;
            prog.phase = "hash";
            HashedFile hashed;
            try {
                InputStream stream = ProofUtils.openInputStream(context, rf.uri);
                hashed = ChunkHasher.hashStream(stream, new ProgressTicker(prog, importedBytes,
                        resolver, lastHashTick, cancelled));
            } catch (ReadException e) {
                // ReadException is an IOException, so its catch has to come first; it ends the
                // import as a cancellation rather than counting an unreadable file.
                result.cancelled = true;
                return result;
            } catch (IOException | SecurityException e) {
                // Unreadable files are skipped in a batch; a single file or a folder aborts.
                result.unreadable++;
                // A single file would leave nothing to submit, and a folder's manifest would
                // silently miss the file, so both cases abort the whole import.
                if (count == 1 || batch.isPackage) {
                    throw new IOException("unreadable: " + rf.name, e);
                }
                continue;
            }
            // Prefers the known length and falls back to the hashed size.
            importedBytes += rf.length > 0 ? rf.length : hashed.size;
            if (rf.length <= 0) {
                prog.totalBytes += hashed.size;
            }
            if (batch.isPackage) {
                // Folder: each file is listed in the manifest, by its path or else its name.
                String path = rf.path != null ? rf.path : rf.name;
                manifestFiles.add(new FileEntry(path, hashed.hash, hashed.size));
                // Folder files only add to the manifest; the duplicate checks, metadata and
                // thumbnails below are skipped for them.
                continue;
            }
            if (!folded.add(hashed.hash)) {
                continue; // Same content twice in the same batch: once is enough.
            }
            // Content that is already synced is reported as a duplicate and not proved again;
            // content with an existing entry that is not synced gets a fresh entry with the same
            // hash.
            SealRecord existing = store.findById(hashed.hash);
            if (existing != null && existing.isSynced()) {
                result.duplicates++;
                result.skippedHashes.add(hashed.hash);
                continue;
            }
            SealRecord entry = new SealRecord();
            entry.hash = hashed.hash;
            entry.uri = rf.uri.toString();
            entry.name = rf.name;
            entry.mime = rf.mimeType;
            entry.size = hashed.size;
            entry.kind = batch.mode;
            entry.chunkRoot = hashed.chunkRoot;
            // The batch's creation time is used when set; otherwise all entries share the one time
            // taken after the progress setup.
            entry.capturedAt = batch.createdAt > 0 ? batch.createdAt : captured;
            entry.label = batch.title == null ? "" : batch.title;
            // The prevHash applies only to a single file.
            entry.prevHash = batch.entries.size() == 1 ? batch.prevHash : "";
            int iconType = entry.getIconType();
            // A fingerprint is taken only for icon type 1 below 83,886,080 bytes (80 MiB).
            if (iconType == 1 && hashed.size < 83886080L) {
                entry.fingerprint = ProofUtils.imageFingerprint(context.getContentResolver(), rf.uri);
            }
            // For icon types 2 and 3 the duration comes from media metadata. Any failure,
            // including a non-numeric value, leaves it at 0, and the retriever is released either
            // way.
            if (iconType == 3 || iconType == 2) {
                long durationMs = 0;
                MediaMetadataRetriever meta = new MediaMetadataRetriever();
                try {
                    meta.setDataSource(context, rf.uri);
                    String dur = meta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    durationMs = dur == null ? 0 : Long.parseLong(dur);
                } catch (Throwable e) {
                    // Duration stays 0.
                } finally {
                    try {
                        meta.release();
                    } catch (Throwable e) {
                    }
                }
                entry.durationMs = durationMs;
            }
            JsonObject extras = new JsonObject();
            // A chunk list is stored only for content with more than one chunk; above 200,000
            // chunk hashes the "chunks" key is written with an empty array.
            if (hashed.hashBytes.size() > 1) {
                JsonArray cs = new JsonArray();
                if (hashed.hashBytes.size() <= 200000) {
                    cs.addAll(hashed.hexHashes());
                }
                extras.put("chunks", cs);
            }
            if (batch.waveform != null) {
                JsonArray wv = new JsonArray();
                for (float v : batch.waveform) {
                    // Rounds to three decimals: 0.12345 becomes round(123.45) = 123, which gives
                    // 0.123.
                    wv.add(Math.round(v * 1000) / 1000.0);
                }
                extras.put("wave", wv);
            }
            // The per-proof file is written only when it holds chunks or a waveform.
            if (!extras.isEmpty()) {
                store.writeProofFile(extras, entry.hash);
            }
            float[] wave = batch.waveform;
            Bitmap thumb;
            if (wave != null) {
                // Audio: draw the waveform as bars on a gradient.
                int w = 360;
                thumb = Bitmap.createBitmap(w, w, Bitmap.Config.ARGB_8888);
                Canvas cv = new Canvas(thumb);
                Paint bg = new Paint();
                bg.setShader(new LinearGradient(0, 0, w, w, 0xFF2A1A1C, 0xFF14171F, Shader.TileMode.CLAMP));
                cv.drawRect(0, 0, w, w, bg);
                Paint bar = new Paint(Paint.ANTI_ALIAS_FLAG);
                bar.setColor(0xFFFF473E);
                // The bars share the 360-pixel width equally. With 100 samples each cell is 3.6 px
                // and a bar is max(2, 2.16) = 2.16 px wide, centred in its cell.
                float cell = (float) w / Math.max(1, wave.length);
                float bw = Math.max(2f, cell * 0.6f);
                for (int b = 0; b < wave.length; b++) {
                    // Amplitude is clamped to the range 0.06 to 1, so silent samples still show a
                    // stub. Bar height is amp × 252 px, centred vertically; an amplitude of 0.5
                    // gives 126 px, from y 117 to 243.
                    float amp = Math.max(0.06f, Math.min(1f, wave[b]));
                    float bh = amp * w * 0.7f;
                    float x = b * cell + (cell - bw) / 2f;
                    cv.drawRoundRect(new RectF(x, (w - bh) / 2f, x + bw, (w + bh) / 2f), bw / 2f, bw / 2f, bar);
                }
            } else {
                thumb = ProofUtils.loadThumbnail(context, rf.uri, rf.mimeType, rf.name, 480);
            }
            String proofHash = entry.hash;
            if (thumb != null) {
                try {
                    // The thumbnail is scaled to 360 px and written as hash.jpg in thumbsDir at
                    // JPEG quality 82, creating the folder first when it is missing.
                    Bitmap thumbView = ProofUtils.scaleBitmap(thumb, 360);
                    File dir = store.thumbsDir;
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    File file = new File(dir, proofHash + ".jpg");
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        thumbView.compress(Bitmap.CompressFormat.JPEG, 82, out);
                    }
                } catch (Exception e) {
                    // A missing thumbnail is not an error.
                }
            }
            submitQueue.add(entry);
        }
        // A folder becomes one package entry whose hash is the manifest digest over all the files
        // hashed above.
        if (batch.isPackage) {
            if (manifestFiles.isEmpty()) {
                // Reached only when the folder had no entries, since an unreadable file in a
                // folder has already thrown.
                throw new IOException("empty folder");
            }
            Manifest manifest = Manifest.fromEntries(manifestFiles);
            SealRecord existing = store.findById(manifest.digest);
            // A package that is already synced returns at once, before any signing or sending.
            if (existing != null && existing.isSynced()) {
                result.duplicates++;
                result.skippedHashes.add(manifest.digest);
                return result;
            }
            SealRecord be = new SealRecord();
            be.hash = manifest.digest;
            be.kind = 5;
            be.mime = "application/vnd.hcproof.package+json";
            be.size = manifest.totalSize;
            be.chunkRoot = manifest.digest;
            be.name = batch.fileName; // Display name; hash is the file tree.
            be.fileCount = manifest.files.size();
            be.uri = batch.uri;
            be.capturedAt = captured;
            be.label = batch.title == null ? "" : batch.title;
            be.prevHash = batch.prevHash == null ? "" : batch.prevHash;
            // When set, submitBatch reloads the manifest written below and sends it along with the
            // proof.
            be.publishManifest = batch.publishManifest;
            String proofKey = be.hash;
            JsonObject wrapper = new JsonObject();
            JsonArray jfiles = new JsonArray();
            for (FileEntry f : manifest.files) {
                JsonObject jf = new JsonObject();
                // The compact keys p, h and s hold each file's path, hash and size.
                jf.putOrNull("p", f.path);
                jf.putOrNull("h", f.hash);
                jf.put("s", f.size);
                jfiles.add(jf);
            }
            JsonObject mf = new JsonObject();
            mf.put("v", "hcp1-pkg");
            mf.put("files", jfiles);
            wrapper.put("manifest", mf);
            store.writeProofFile(wrapper, proofKey);
            submitQueue.add(be);
        }
        // Signing starts only after every file is hashed and every entry built, so a cancellation
        // during hashing never leaves signed entries behind.
        prog.phase = "sign";
        resolver.postUpdate(prog);
        for (SealRecord be : submitQueue) {
            // All entries get the same device id and hardware flag, status "local", and a
            // signature over the canonical message built from their summary fields.
            be.deviceId = keyId;
            be.hardwareBacked = key.hardwareBacked;
            be.status = "local";
            ProofSummary summary = be.toSummary();
            be.signature = ProofUtils.signMessage(key, MimeTypes.canonicalString(summary.hash, summary.kind,
                    summary.capturedAt, summary.fingerprint, summary.size, summary.mime, summary.chunkRoot,
                    summary.prevHash, summary.label));
            // skippedHashes also receives every signed hash, so after an import it lists
            // duplicates and the entries queued for submission alike.
            result.skippedHashes.add(be.hash);
        }
        // Entries are stored before sending, so a failed send leaves them signed in the store for
        // syncPending to pick up.
        store.restoreItems(submitQueue);
        prog.phase = "send";
        resolver.postUpdate(prog);
        // Outcome counts are added to the same result that already holds the duplicates and
        // unreadable files.
        submitBatch(submitQueue, key, result);
        return result;
    }

    /**
     * Submits the queue: stored request bodies are resent as is, a single entry alone, others in groups;
     * counts the results.
     */
    public final void submitBatch(ArrayList<SealRecord> queue, DeviceKey key, SubmitResult result) {
        // An empty queue returns without storing anything.
        if (queue.isEmpty()) {
            return;
        }
        ProofStore store = ProofUploader.this.store;
        ApiClient api = store.newApiClient();
        // keyId is passed to applyResponse as the default device for every reply.
        String keyId = Crypto.toHex(Crypto.sha256Concat(Crypto.base64UrlDecode(key.publicKeyX),
                Crypto.base64UrlDecode(key.publicKeyY))).substring(0, 32);
        // Entries holding a stored request body are resent as is.
        ArrayList<SealRecord> migrated = new ArrayList<>();
        for (SealRecord be : queue) {
            // A stored body is sent unchanged, without re-signing or adding the public key.
            // Retryable API errors count as failures, other API errors reject the entry, and any
            // other exception counts as a failure.
            if (be.legacyBody != null) {
                try {
                    JsonObject request = ProofUtils.parseJsonObject(be.legacyBody);
                    JsonObject response = api.request("POST", "/api/submit",
                            ProofUtils.toJson(request, false), 30000);
                    applyResponse(be, response, keyId, false);
                    result.submitted++;
                } catch (ApiException e) {
                    if (e.isRetryable()) {
                        result.failed++;
                    } else {
                        markRejected(be, e.errorCode, e.getMessage(), result);
                    }
                } catch (Exception e) {
                    result.failed++;
                }
            } else {
                migrated.add(be);
            }
        }
        // Unsigned entries and signatures older than 70 hours are signed again with a fresh capture time.
        long sigNow = System.currentTimeMillis();
        for (SealRecord be : migrated) {
            // Signatures older than 70 hours (252,000,000 ms) are renewed: an entry captured 72
            // hours ago gets capturedAt set to now and a new signature over the updated summary.
            // If signing throws, the entry keeps its previous capture time and signature, or none.
            if (be.signature == null || sigNow - be.capturedAt > 70L * 3600_000L) {
                long previousCapturedAt = be.capturedAt;
                be.capturedAt = sigNow;
                try {
                    ProofSummary summary = be.toSummary();
                    be.signature = ProofUtils.signMessage(key, MimeTypes.canonicalString(summary.hash, summary.kind,
                            summary.capturedAt, summary.fingerprint, summary.size, summary.mime, summary.chunkRoot,
                            summary.prevHash, summary.label));
                } catch (Exception e) {
                    be.capturedAt = previousCapturedAt;
                }
            }
        }
        // An entry later in the queue that has the same hash overwrites an earlier one in this
        // map.
        HashMap<String, SealRecord> byHash = new HashMap<>();
        ArrayList<JsonObject> proofs = new ArrayList<>();
        for (SealRecord be : migrated) {
            ProofSummary summary = be.toSummary();
            if (be.publishManifest) {
                // Loads the package manifest that importFiles wrote under the entry's hash.
                summary.manifest = store.loadProofFile(be.hash).getObject("manifest");
            }
            String sigStr = be.signature;
            List certs = key.certificateChain;
            // An empty certificate chain is treated like none, so no attestation is added to the
            // body.
            if (certs.isEmpty()) {
                certs = null;
            }
            JsonObject body = new JsonObject();
            body.put("proto", "hcp1");
            body.putOrNull("hash", summary.hash);
            body.put("kind", summary.kind);
            body.put("capturedAt", summary.capturedAt);
            body.put("size", summary.size);
            body.putOrNull("mime", summary.mime);
            body.putOrNull("chunkRoot", summary.chunkRoot);
            body.putIfPresent("vfp", summary.fingerprint);
            body.putIfPresent("prev", summary.prevHash);
            body.putIfPresent("label", summary.label);
            JsonObject mpart = summary.manifest;
            if (mpart != null) {
                body.put("manifest", mpart);
            }
            body.putOrNull("signature", sigStr);
            if (certs != null && !certs.isEmpty()) {
                JsonArray chainArr = new JsonArray();
                chainArr.addAll(certs);
                body.put("attestation", chainArr);
            }
            proofs.add(body);
            byHash.put(be.hash, be);
        }
        // A single proof goes to /api/submit with the public key and platform added; several
        // proofs go through the batch call in groups. On a retryable error in the single case the
        // error code is also written to result.errorCode, replacing any earlier one.
        if (proofs.size() == 1) {
            // migrated and proofs are filled in the same order, so index 0 of one matches index 0
            // of the other.
            SealRecord be = migrated.get(0);
            try {
                JsonObject body = proofs.get(0);
                JsonObject req = new JsonObject(body);
                req.put("publicKey", ProofUtils.toJwk(key));
                req.put("platform", "android");
                JsonObject r = api.request("POST", "/api/submit",
                        ProofUtils.toJson(req, false), 30000);
                applyResponse(be, r, keyId, false);
                result.submitted++;
            } catch (ApiException e) {
                if (e.isRetryable()) {
                    result.failed++;
                    result.errorCode = e.errorCode;
                } else {
                    markRejected(be, e.errorCode, e.getMessage(), result);
                }
            } catch (Exception e) {
                result.failed++;
            }
        } else if (!proofs.isEmpty()) {
            // Groups of at most 500 proofs and about 3 MB of JSON.
            ArrayList<List<JsonObject>> packets = new ArrayList<>();
            // A group is closed before a body that would push it past 500 proofs or past 3,000,000
            // characters of JSON. For example, 1200 small bodies give groups of 500, 500 and 200,
            // and bodies of 1.2 million characters each go two per group. A single oversized body
            // still forms its own group, because a group is only closed when it is not empty.
            long maxPost = 3_000_000L;
            List<JsonObject> group = new ArrayList<>();
            long groupBytes = 0L;
            for (JsonObject body : proofs) {
                long bodyLen = ProofUtils.toJson(body, false).length();
                if (!group.isEmpty() && (group.size() >= 500 || groupBytes + bodyLen > maxPost)) {
                    packets.add(group);
                    group = new ArrayList<>();
                    groupBytes = 0;
                }
                group.add(body);
                groupBytes += bodyLen;
            }
            if (!group.isEmpty()) {
                packets.add(group);
            }
            for (List<JsonObject> groupItem : packets) {
                JsonArray response;
                try {
                    response = api.submitBatch(groupItem, ProofUtils.toJwk(key));
                } catch (ApiException e) {
                    if (e.isRetryable() || "too_many".equals(e.errorCode)) {
                        result.failed += groupItem.size(); // Retryable and "too_many" errors leave the group for a later retry.
                    } else {
                        // Any other error rejects the whole group.
                        for (JsonObject body : groupItem) {
                            // Bodies are mapped back to entries by hash; a hash with no entry is
                            // passed as null, which markRejected ignores.
                            markRejected(byHash.get(body.getStringOrNull("hash")),
                                    e.errorCode, e.getMessage(), result);
                        }
                    }
                    continue;
                } catch (Exception e) {
                    // Network or server failure: retried later.
                    result.failed += groupItem.size();
                    continue;
                }
                // Replies are matched to bodies by position within the group, so reply i belongs
                // to groupItem i; a missing reply counts as failed.
                for (int i = 0; i < groupItem.size(); i++) {
                    SealRecord be = byHash.get(groupItem.get(i).getStringOrNull("hash"));
                    JsonObject r = response.objectAt(i);
                    if (be == null) {
                        continue;
                    }
                    if (r == null) {
                        result.failed++;
                    } else if (r.getStringOrNull("error") == null) {
                        applyResponse(be, r, keyId, false);
                        result.submitted++;
                    } else if ("server".equals(r.getStringOrNull("error"))
                            || "rate_limit".equals(r.getStringOrNull("error"))) {
                        result.failed++; // Retried later.
                    } else {
                        // Any other per-proof error rejects only that entry, using the reply's
                        // message.
                        markRejected(be, r.getStringOrNull("error"), r.getString("message"), result);
                    }
                }
            }
        }
        // Persist the updated entries.
        store.restoreItems(queue);
    }

}
