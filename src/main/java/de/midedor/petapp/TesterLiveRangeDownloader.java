/*
 * Downloads a file of known size and SHA-256 over HTTP in fixed-size byte ranges into a partial
 * file, then moves it atomically to the final path. The constructor checks the size, block size,
 * hash and source URL before any I/O. download reuses a verified complete file when present, trims
 * a partial file back to a block boundary, then loops fetchBlockWithRetry, which calls fetchBlock
 * for each range, and appendCheckedBlock, which writes the block at the expected offset. Failures
 * surface as DownloadException with a string code. The cancellation signal is polled between
 * steps, during backoff and during reads.
 */
package de.midedor.petapp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Resumable, redirect-aware HTTP Range downloader for TesterLive APKs. Every block is
 * fetched as an exact 206 envelope, logically checked before touching the partial file,
 * and committed only after the complete bytes are SHA‑256‑checked.
 */
public final class TesterLiveRangeDownloader {
    /**
     * Upper bound for blockBytes; it also keeps each range length within int, so fetchBlock can
     * read a block into one array.
     */
    public static final int MAX_BLOCK_BYTES = 4 * 1024 * 1024;
    /**
     * Total tries per block in fetchBlockWithRetry, counting the first try.
     */
    public static final int MAX_BLOCK_ATTEMPTS = 4;
    /**
     * expectedBytes must lie in 1..512 MiB.
     */
    private static final long MAX_APK_BYTES = 512L * 1024 * 1024;
    /**
     * fetchBlock follows up to four redirects per attempt; a fifth redirect response fails with
     * too_many_redirects.
     */
    private static final int MAX_REDIRECTS = 4;
    /**
     * Matches only the exact form "bytes start-end/total", so a "*" total or extra spaces fail the
     * match.
     */
    private static final Pattern CONTENT_RANGE = Pattern.compile("bytes ([0-9]+)-([0-9]+)/([0-9]+)");
    /**
     * Used by the three-argument download; it always reports not cancelled.
     */
    private static final CancellationSignal NEVER_CANCELLED = () -> false;

    public interface ProgressListener {
        void onProgress(long downloadedBytes, long totalBytes);
    }

    public interface CancellationSignal {
        boolean isCancelled();
    }

    /**
     * code is also the message, and fetchBlockWithRetry compares it to decide whether to retry.
     */
    public static final class DownloadException extends IOException {
        public final String code;
        DownloadException(String code) { super(code); this.code = code; }
        DownloadException(String code, Throwable cause) { super(code, cause); this.code = code; }
    }

    private final URL sourceUrl;
    private final String expectedArtifactId;
    private final long expectedBytes;
    private final String expectedSha256;
    private final int blockBytes;
    private final boolean productionTls;

    /**
     * The public constructor always passes productionTls true, so the source must pass the
     * production path and endpoint checks.
     */
    public TesterLiveRangeDownloader(String raw, String expectedArtifactId, long expectedBytes,
                                     String expectedSha256, int blockBytes) throws DownloadException {
        this(parseUrl(raw), expectedArtifactId, expectedBytes, expectedSha256, blockBytes, true);
    }

    TesterLiveRangeDownloader(URL sourceUrl, String expectedArtifactId, long expectedBytes,
                              String expectedSha256, int blockBytes, boolean productionTls) throws DownloadException {
        if (expectedBytes <= 0 || expectedBytes > MAX_APK_BYTES) throw new DownloadException("invalid_expected_size");
        if (blockBytes <= 0 || blockBytes > MAX_BLOCK_BYTES) throw new DownloadException("invalid_block_size");
        // Only the hash is lowercased; expectedArtifactId is compared as given. An upper-case hash
        // paired with the same upper-case id therefore fails, because the normalized hash no
        // longer equals the id.
        String normalizedHash = expectedSha256 == null ? "" : expectedSha256.toLowerCase(Locale.ROOT);
        if (!normalizedHash.matches("[0-9a-f]{64}") || !normalizedHash.equals(expectedArtifactId)) {
            throw new DownloadException("invalid_expected_sha256");
        }
        this.productionTls = productionTls;
        validateSource(sourceUrl, expectedArtifactId, productionTls);
        this.sourceUrl = sourceUrl;
        this.expectedArtifactId = expectedArtifactId;
        this.expectedBytes = expectedBytes;
        this.expectedSha256 = normalizedHash;
        this.blockBytes = blockBytes;
    }

    /**
     * Any failure to build the URL, including a null string, becomes invalid_url.
     */
    private static URL parseUrl(String raw) throws DownloadException {
        try { return new URL(raw); }
        catch (Exception error) { throw new DownloadException("invalid_url", error); }
    }

    private static void validateSource(URL url, String expectedArtifactId, boolean productionTls)
            throws DownloadException {
        // User info, a fragment or a query make the URL invalid in both modes.
        if (url == null || url.getUserInfo() != null || url.getRef() != null || url.getQuery() != null) {
            throw new DownloadException("invalid_url");
        }
        if (productionTls) {
            // The path must be /petapp/testerlive/<build>/<64 lowercase hex>/<name>.apk. Group 1
            // is a build number without a leading zero, and group 2 must equal the expected
            // artifact id.
            Matcher path = Pattern.compile("^/petapp/testerlive/([1-9][0-9]*)/([0-9a-f]{64})/[A-Za-z0-9_.-]{1,128}\\.apk$")
                    .matcher(url.getPath());
            if (!path.matches() || !expectedArtifactId.equals(path.group(2))) {
                throw new DownloadException("untrusted_download_origin");
            }
            // The regex allows more digits than a long holds; parseLong then fails and maps to the
            // same origin code. For example, a 20-digit build gives untrusted_download_origin.
            long build = parseLong(path.group(1), "untrusted_download_origin");
            // Builds above 2,100,000,000 are rejected. UpdateEndpoints.artifact must also return
            // true for this URL, build and id.
            if (build > 2_100_000_000L || !UpdateEndpoints.artifact(url, build, expectedArtifactId)) {
                throw new DownloadException("untrusted_download_origin");
            }
        } else if (!"http".equals(url.getProtocol()) || !"127.0.0.1".equals(url.getHost())) {
            throw new DownloadException("fixture_origin");
        }
    }

    public File download(File partFile, File completeFile, ProgressListener listener) throws DownloadException {
        return download(partFile, completeFile, listener, NEVER_CANCELLED);
    }

    /**
     * Steps run in this order: validate paths, reuse or clear the complete file, prepare the
     * partial file, fetch blocks, check the final length and hash, move, then hash again. Progress
     * is reported at the resume point, after each block and at the end.
     */
    public File download(File partFile, File completeFile, ProgressListener listener,
                         CancellationSignal cancellationSignal) throws DownloadException {
        validateFiles(partFile, completeFile);
        if (cancellationSignal == null) throw new DownloadException("invalid_cancellation_signal");
        requireNotCancelled(cancellationSignal);
        if (completeFile.isFile()) {
            // A complete file is returned without network access only when both its size and hash
            // match. Otherwise it is deleted, so the later move cannot land on an existing file.
            if (completeFile.length() == expectedBytes && expectedSha256.equals(sha256(completeFile))) {
                notifyProgress(listener, expectedBytes); return completeFile;
            }
            if (!completeFile.delete()) throw new DownloadException("stale_complete_delete_failed");
        } else if (completeFile.exists()) {
            throw new DownloadException("complete_path_not_file");
        }

        File parent = partFile.getParentFile();
        // validateFiles guarantees a parent exists. The second isDirectory accepts a directory
        // that someone else created after mkdirs returned false.
        if (!parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) {
            throw new DownloadException("download_directory_failed");
        }
        if (partFile.exists() && !partFile.isFile()) throw new DownloadException("part_path_not_file");
        // The length of an existing partial file is the resume offset.
        long current = partFile.isFile() ? partFile.length() : 0;
        // A partial file longer than expectedBytes cannot be resumed, so it is deleted and the
        // download restarts at 0.
        if (current < 0 || current > expectedBytes) {
            if (!partFile.delete()) throw new DownloadException("invalid_part_delete_failed");
            current = 0;
        } else if (current < expectedBytes && current % blockBytes != 0) {
            int validPrefix = Math.toIntExact(current % blockBytes);
            try (RandomAccessFile file = new RandomAccessFile(partFile, "rw")) {
                file.setLength(current - validPrefix);
                file.getFD().sync();
            } catch (IOException error) {
                throw new DownloadException("part_boundary_repair_failed", error);
            }
            current -= validPrefix;
        }

        notifyProgress(listener, current);
        // The URL that served the previous block, after redirects, is carried forward so the next
        // block starts there.
        URL effectiveUrl = sourceUrl;
        while (current < expectedBytes) {
            if (cancellationSignal.isCancelled()) throw new DownloadException("cancelled");
            // end is inclusive. For example, expectedBytes 10,000,000 with blockBytes 4,194,304
            // gives the ranges 0-4194303, 4194304-8388607 and 8388608-9999999.
            long end = Math.min(expectedBytes - 1, current + blockBytes - 1);
            Block block = fetchBlockWithRetry(effectiveUrl, current, end, cancellationSignal);
            // Cancellation is checked again after the fetch, so a cancelled download never appends
            // the block.
            if (cancellationSignal.isCancelled()) throw new DownloadException("cancelled");
            effectiveUrl = block.effectiveUrl;
            appendCheckedBlock(partFile, current, block.data);
            current = end + 1;
            notifyProgress(listener, current);
        }

        requireNotCancelled(cancellationSignal);
        // The length is read again from disk rather than taken from current. The hash then covers
        // every block, including blocks kept from an earlier run.
        if (partFile.length() != expectedBytes) throw new DownloadException("final_size_mismatch");
        String actualHash = sha256(partFile);
        requireNotCancelled(cancellationSignal);
        if (!expectedSha256.equals(actualHash)) {
            // The mismatched partial file is deleted, so the next call starts from 0.
            if (!partFile.delete()) throw new DownloadException("sha256_mismatch_delete_failed");
            throw new DownloadException("sha256_mismatch");
        }
        requireNotCancelled(cancellationSignal);
        try {
            // Because validateFiles requires both paths in one directory, this is a rename. A file
            // system that cannot move atomically fails with atomic_move_unsupported instead of
            // falling back to a copy.
            Files.move(partFile.toPath(), completeFile.toPath(), StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException error) {
            throw new DownloadException("atomic_move_unsupported", error);
        } catch (IOException error) {
            throw new DownloadException("atomic_move_failed", error);
        }
        // The moved file is hashed once more; on any mismatch it is removed and the error is
        // raised.
        if (!completeFile.isFile() || completeFile.length() != expectedBytes
                || !expectedSha256.equals(sha256(completeFile))) {
            if (completeFile.isFile()) completeFile.delete();
            throw new DownloadException("committed_file_verification_failed");
        }
        notifyProgress(listener, expectedBytes);
        return completeFile;
    }

    /**
     * The first attempt uses the URL carried over from the previous block; every retry goes back
     * to sourceUrl.
     */
    private Block fetchBlockWithRetry(URL requestedUrl, long rangeStart, long rangeEnd,
                                      CancellationSignal cancellationSignal) throws DownloadException {
        DownloadException lastError = null;
        for (int attempt = 1; attempt <= MAX_BLOCK_ATTEMPTS; attempt++) {
            requireNotCancelled(cancellationSignal);
            try { return fetchBlock(attempt == 1 ? requestedUrl : sourceUrl, rangeStart, rangeEnd, true,
                    cancellationSignal); }
            catch (DownloadException error) {
                lastError = error;
                // A 401, 403 or 404 from a carried-over URL that differs from sourceUrl earns a
                // retry against sourceUrl, although those statuses are otherwise final. A repeat
                // of the same status on a later attempt is thrown.
                boolean carriedUrlRejected = attempt == 1 && !requestedUrl.toExternalForm()
                        .equals(sourceUrl.toExternalForm()) && ("http_status_401".equals(error.code)
                        || "http_status_403".equals(error.code) || "http_status_404".equals(error.code));
                if (!retryable(error.code) && !carriedUrlRejected) throw error;
                // The last attempt's error is rethrown unchanged.
                if (attempt == MAX_BLOCK_ATTEMPTS) throw error;
                backoff(attempt, cancellationSignal);
            }
        }
        throw lastError == null ? new DownloadException("network_io") : lastError;
    }

    /**
     * Only I/O failures and these HTTP statuses are retried; content, range, origin and other
     * status errors fail at once.
     */
    private static boolean retryable(String code) {
        return "network_io".equals(code)
                || "http_status_408".equals(code)
                || "http_status_425".equals(code)
                || "http_status_429".equals(code)
                || "http_status_500".equals(code)
                || "http_status_502".equals(code)
                || "http_status_503".equals(code)
                || "http_status_504".equals(code);
    }

    /**
     * The backoff grows linearly: 200 ms after the first attempt, 400 ms after the second, 600 ms
     * after the third. It sleeps in 50 ms slices, so cancellation is noticed within about one
     * slice.
     */
    private static void backoff(int completedAttempts, CancellationSignal cancellationSignal)
            throws DownloadException {
        long remaining = completedAttempts * 200L;
        while (remaining > 0) {
            requireNotCancelled(cancellationSignal);
            long slice = Math.min(50L, remaining);
            try {
                Thread.sleep(slice);
                remaining -= slice;
            } catch (InterruptedException error) {
                // The interrupt flag is restored and the interruption is reported as cancellation.
                Thread.currentThread().interrupt();
                throw new DownloadException("cancelled", error);
            }
        }
    }

    private static void requireNotCancelled(CancellationSignal cancellationSignal) throws DownloadException {
        if (cancellationSignal.isCancelled()) throw new DownloadException("cancelled");
    }

    /**
     * Redirects are followed by hand, so validateRedirect checks each target before it is
     * contacted. Every redirect counts against MAX_REDIRECTS.
     */
    private Block fetchBlock(URL requestedUrl, long rangeStart, long rangeEnd, boolean redirectedAllowed,
                             CancellationSignal cancellationSignal) throws DownloadException {
        URL requestUrl = requestedUrl;
        for (int redirects = 0; ; redirects++) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) requestUrl.openConnection();
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(15_000);
                connection.setReadTimeout(20_000);
                connection.setUseCaches(false);
                connection.setRequestMethod("GET");
                // Asking for no content encoding keeps the body length equal to the requested
                // range, which the Content-Length check relies on.
                connection.setRequestProperty("Accept-Encoding", "identity");
                connection.setRequestProperty("Range", "bytes=" + rangeStart + "-" + rangeEnd);
                connection.setRequestProperty("User-Agent", "PeTTApp-TesterLive-Range/1");
                int status = connection.getResponseCode();
                if (status == 301 || status == 302 || status == 303 || status == 307 || status == 308) {
                    if (redirects >= MAX_REDIRECTS) throw new DownloadException("too_many_redirects");
                    String location = connection.getHeaderField("Location");
                    try {
                        // A relative Location is resolved against the URL that returned it.
                        requestUrl = new URL(requestUrl, location);
                    } catch (Exception error) {
                        throw new DownloadException("invalid_redirect", error);
                    }
                    validateRedirect(requestUrl);
                    continue;
                }
                // A 200 means the server ignored the Range header, and a full-body response is
                // never accepted.
                if (status == 200) throw new DownloadException(lower(connection.getContentType())
                        .contains("text/html") ? "untrusted_html_response" : "full_response_forbidden");
                if (status != 206) throw new DownloadException("http_status_" + status);
                String contentType = lower(connection.getContentType());
                // Parameters after ';' are dropped, so "application/octet-stream; charset=x"
                // passes the check.
                String mediaType = contentType.split(";", 2)[0].trim();
                if (!mediaType.equals("application/octet-stream")
                        && !mediaType.equals("application/vnd.android.package-archive")) {
                    throw new DownloadException(contentType.contains("text/html")
                            ? "html_range_forbidden" : "range_content_type_mismatch");
                }
                String contentEncoding = lower(connection.getHeaderField("Content-Encoding"));
                if (!contentEncoding.isEmpty() && !"identity".equals(contentEncoding)) {
                    throw new DownloadException("encoded_range_forbidden");
                }
                // A missing header becomes an empty string, which fails the match with
                // content_range_missing.
                String contentRange = connection.getHeaderField("Content-Range") == null
                        ? "" : connection.getHeaderField("Content-Range");
                Matcher rangeMatcher = CONTENT_RANGE.matcher(contentRange);
                if (!rangeMatcher.matches()) throw new DownloadException("content_range_missing");
                long start = parseLong(rangeMatcher.group(1), "content_range_invalid");
                long end = parseLong(rangeMatcher.group(2), "content_range_invalid");
                long total = parseLong(rangeMatcher.group(3), "content_range_invalid");
                // The server must return exactly the requested range and report the same total as
                // expectedBytes.
                if (start != rangeStart || end != rangeEnd || total != expectedBytes) {
                    throw new DownloadException("content_range_mismatch");
                }
                // This cannot overflow, because the range length is at most blockBytes, which is
                // at most MAX_BLOCK_BYTES.
                int expectedLength = Math.toIntExact(rangeEnd - rangeStart + 1);
                // An unknown length is reported as -1, which also fails this check.
                if (connection.getContentLengthLong() != expectedLength) {
                    throw new DownloadException("content_length_mismatch");
                }
                byte[] data = readExact(connection.getInputStream(), expectedLength, cancellationSignal);
                // Only the block at offset 0 is checked: it must start with the ZIP local header
                // bytes P, K, 3, 4.
                if (rangeStart == 0 && (data.length < 4 || data[0] != 'P' || data[1] != 'K'
                        || data[2] != 0x03 || data[3] != 0x04)) {
                    throw new DownloadException("apk_magic_mismatch");
                }
                return new Block(data, requestUrl);
            } catch (DownloadException error) {
                throw error;
            } catch (Exception error) {
                throw new DownloadException("network_io", error);
            } finally {
                // This also runs before the continue after a redirect, so each hop's connection is
                // released.
                if (connection != null) connection.disconnect();
            }
        }
    }

    private void validateRedirect(URL redirectedUrl) throws DownloadException {
        // A redirect is accepted only if it passes the same checks as sourceUrl, so it may move to
        // another trusted location of the same artifact.
        validateSource(redirectedUrl, expectedArtifactId, productionTls);
    }

    /**
     * Reads exactly expectedLength bytes in chunks of at most 64 KiB and checks cancellation
     * before each read. An early end of stream gives range_truncated, and any extra byte after the
     * range gives range_overlong.
     */
    private static byte[] readExact(InputStream input, int expectedLength,
                                    CancellationSignal cancellationSignal) throws IOException {
        byte[] data = new byte[expectedLength];
        int offset = 0;
        try (InputStream stream = input) {
            while (offset < expectedLength) {
                requireNotCancelled(cancellationSignal);
                int read = stream.read(data, offset, Math.min(64 * 1024, expectedLength - offset));
                if (read < 0) throw new DownloadException("range_truncated");
                if (read == 0) continue;
                offset += read;
            }
            if (stream.read() != -1) throw new DownloadException("range_overlong");
        }
        return data;
    }

    /**
     * If the file does not exist, "rw" creates it empty, so the first block at offset 0 passes the
     * offset check. If any write step fails, the file is truncated back to expectedOffset, so the
     * partial file stays on a block boundary.
     */
    private static void appendCheckedBlock(File partFile, long expectedOffset, byte[] data)
            throws DownloadException {
        try (RandomAccessFile file = new RandomAccessFile(partFile, "rw")) {
            // A length other than the offset means the file changed between blocks, and nothing is
            // written.
            if (file.length() != expectedOffset) throw new DownloadException("part_offset_changed");
            try {
                file.seek(expectedOffset);
                file.write(data);
                file.getFD().sync();
                if (file.length() != expectedOffset + data.length) throw new DownloadException("part_length_after_write");
            } catch (Exception error) {
                file.setLength(expectedOffset);
                file.getFD().sync();
                if (error instanceof DownloadException) throw (DownloadException) error;
                throw new DownloadException("part_write_failed", error);
            }
        } catch (DownloadException error) {
            throw error;
        } catch (IOException error) {
            throw new DownloadException("part_open_failed", error);
        }
    }

    /**
     * Streams the file in 64 KiB chunks and returns 64 lowercase hex characters, the same form
     * that the constructor requires for expectedSha256.
     */
    public static String sha256(File file) throws DownloadException {
        try (InputStream input = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[64 * 1024];
            for (int read; (read = input.read(buffer)) != -1; ) digest.update(buffer, 0, read);
            StringBuilder result = new StringBuilder(64);
            for (byte value : digest.digest()) result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            return result.toString();
        } catch (DownloadException error) {
            throw error;
        } catch (Exception error) {
            throw new DownloadException("sha256_io", error);
        }
    }

    /**
     * The two paths must differ, and their parents must be the same directory after
     * canonicalization, which the final ATOMIC_MOVE depends on. A failure to canonicalize also
     * gives invalid_download_paths.
     */
    private static void validateFiles(File partFile, File completeFile) throws DownloadException {
        try {
            if (partFile == null || completeFile == null || partFile.equals(completeFile)
                    || partFile.getParentFile() == null || completeFile.getParentFile() == null
                    || !partFile.getParentFile().getCanonicalFile().equals(completeFile.getParentFile().getCanonicalFile())) {
                throw new DownloadException("invalid_download_paths");
            }
        } catch (IOException error) {
            throw new DownloadException("invalid_download_paths", error);
        }
    }

    private void notifyProgress(ProgressListener listener, long downloaded) {
        // The listener is optional and is called on the thread running download.
        if (listener != null) listener.onProgress(downloaded, expectedBytes);
    }

    /**
     * Holds one block's bytes and the URL that served them after redirects.
     */
    private static final class Block { final byte[] data; final URL effectiveUrl; Block(byte[] data,
            URL effectiveUrl) { this.data = data; this.effectiveUrl = effectiveUrl; } }
    private static long parseLong(String value, String code) throws DownloadException {
        try { return Long.parseLong(value); } catch (NumberFormatException error) { throw new DownloadException(code, error); }
    }
    /**
     * Turns a null header into an empty string, so the checks can call string methods without a
     * null test.
     */
    private static String lower(String value) { return value == null ? "" : value.toLowerCase(Locale.ROOT); }
}
