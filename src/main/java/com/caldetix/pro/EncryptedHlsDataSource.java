/*
 * Wraps an upstream Media3 source and serves each HLS request in one of three ways. A data: URI
 * that HlsKeyDecryptor turns into 16 bytes is served from memory. A response read from position 0
 * that starts with the PNG signature is buffered whole, cut just after its IEND chunk, and
 * replayed from memory. Any other response streams from upstream, with the bytes used for probing
 * replayed first. open resets per-request state and picks activeDataSource, read drains the replay
 * prefix before delegating, and close clears everything. A root URI's query can also be copied
 * onto same-host http(s) requests that lack one.
 */
package com.caldetix.pro;

import android.net.Uri;
import android.util.Log;

import androidx.media3.common.C;
import androidx.media3.datasource.ByteArrayDataSource;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Upstream Media3 source adapter.
 *
 * - Inline data: URI keys are decoded and served from memory.
 * - PNG-wrapped segments are accumulated into a bounded temporary byte[] and the envelope is stripped.
 */
public final class EncryptedHlsDataSource implements DataSource {
    private static final String TAG = "AKO_HLS_SOURCE";
    private static final int PNG_SIGNATURE_LENGTH = 8;
    /**
     * Cap on the bytes buffered for one PNG-wrapped response: 64 × 1024 × 1024 = 67,108,864,
     * probed bytes included; going past it makes open fail with an IOException.
     */
    private static final int MAX_WRAPPED_SEGMENT_BYTES = 64 * 1024 * 1024;

    /**
     * Each created source gets a fresh upstream from upstreamFactory and shares this rootUri; the
     * one-argument constructor passes null, which turns query inheritance off.
     */
    public static final class Factory implements DataSource.Factory {
        private final DataSource.Factory upstreamFactory;
        private final Uri rootUri;

        public Factory(DataSource.Factory upstreamFactory) {
            this(upstreamFactory, null);
        }

        public Factory(DataSource.Factory upstreamFactory, Uri rootUri) {
            this.upstreamFactory = upstreamFactory;
            this.rootUri = rootUri;
        }

        @Override
        public DataSource createDataSource() {
            return new EncryptedHlsDataSource(upstreamFactory.createDataSource(), rootUri);
        }
    }

    private final DataSource upstream;
    private final Uri rootUri;
    private final List<TransferListener> transferListeners = new ArrayList<>();

    /**
     * Source that read() delegates to: upstream, or an in-memory ByteArrayDataSource for an inline
     * key or unwrapped media; null means nothing is open.
     */
    private DataSource activeDataSource;
    private Uri openedUri;
    private Map<String, List<String>> responseHeaders = Collections.emptyMap();
    /**
     * Bytes consumed while probing a non-PNG response, handed back to the caller before any
     * further upstream bytes; prefixOffset counts how many have been returned so far.
     */
    private byte[] prefix = new byte[0];
    private int prefixOffset;

    public EncryptedHlsDataSource(DataSource upstream, Uri rootUri) {
        this.upstream = upstream;
        this.rootUri = rootUri;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        // Closing first lets one instance be reopened without leaving an earlier source open;
        // errors from that close are swallowed so they cannot block the new request.
        closeQuietly();
        prefix = new byte[0];
        prefixOffset = 0;
        responseHeaders = Collections.emptyMap();

        DataSpec requestSpec = inheritRootQueryWhenMissing(dataSpec);
        // Set before the inline-key branch so getUri reports the request URI even when the bytes
        // come from memory.
        openedUri = requestSpec.uri;

        byte[] inlineKey = HlsKeyDecryptor.tryDecryptDataUri(requestSpec.uri.toString());
        if (inlineKey != null) {
            // Only a 16-byte result, the AES-128 key size, is accepted; any other non-null length
            // fails the open.
            if (inlineKey.length != 16) {
                throw new IOException("Invalid AES-128 key length: " + inlineKey.length);
            }
            activeDataSource = new ByteArrayDataSource(inlineKey);
            Log.d(TAG, "Inline AES-128 key decoded successfully");
            // The in-memory source is opened with the caller's spec, so its position and length
            // apply to the 16 key bytes.
            return activeDataSource.open(requestSpec);
        }

        activeDataSource = upstream;
        long length = upstream.open(requestSpec);
        // Falls back to the request URI when upstream reports none.
        openedUri = upstream.getUri() == null ? requestSpec.uri : upstream.getUri();
        responseHeaders = upstream.getResponseHeaders();

        // Probe only the first 8 bytes for a PNG signature.
        // Non-PNG responses are passed through untouched; the probed bytes are replayed as a prefix.
        if (requestSpec.position <= 0) {
            // Only requests starting at byte 0 are probed; a request from a later position passes
            // straight through, because the signature could not appear at its start.
            byte[] signature = new byte[PNG_SIGNATURE_LENGTH];
            // readUpTo can return fewer than 8 bytes when the body ends early; a 5-byte body gives
            // read = 5, fails the signature check, and those 5 bytes become the prefix.
            int read = readUpTo(upstream, signature, signature.length);
            if (read <= 0) {
                // Empty body: there is nothing to replay and upstream's length is returned as is.
                return length;
            }
            if (!isPngWrappedSegment(signature, read)) {
                prefix = Arrays.copyOf(signature, read);
                // Upstream's length still holds, since the caller gets the same byte sequence,
                // just split between prefix and upstream.
                return length;
            }

            // Loads the whole response into memory, starting with the 8 probed bytes.
            byte[] wrapped = readCompleteWrappedResponse(signature, read, upstream);
            int mediaStart = findPngEndOffset(wrapped);
            // mediaStart is the offset just past IEND; -1 (no IEND or bad chunks) or
            // wrapped.length (nothing after IEND) serves the whole buffer unchanged. A 1,000-byte
            // image followed by 50,000 media bytes gives mediaStart 1000 and a 50,000-byte result.
            byte[] media = mediaStart > 0 && mediaStart < wrapped.length
                    ? Arrays.copyOfRange(wrapped, mediaStart, wrapped.length)
                    : wrapped;
            if (mediaStart <= 0 || mediaStart >= wrapped.length) {
                Log.w(TAG, "PNG signature found without trailing media; response kept unchanged");
            } else {
                Log.d(TAG, "PNG envelope removed; media bytes=" + media.length);
            }

            try {
                // Upstream is no longer needed once every byte is buffered, so a failure while
                // closing it is ignored.
                upstream.close();
            } catch (Throwable ignored) {
            }

            activeDataSource = new ByteArrayDataSource(media);
            // A new spec at position 0 with length media.length makes the returned length the
            // stripped size rather than upstream's length, which counted the envelope.
            DataSpec mediaSpec = requestSpec.buildUpon()
                    .setPosition(0)
                    .setLength(media.length)
                    .build();
            return activeDataSource.open(mediaSpec);
        }

        // Reached only for requests starting after byte 0.
        return length;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        DataSource current = activeDataSource;
        if (current == null) {
            throw new IOException("DataSource is not open");
        }
        // A zero-length read returns 0 before the prefix is touched.
        if (readLength == 0) {
            return 0;
        }
        // Prefix bytes are served alone, without mixing in upstream data in the same call; an
        // 8-byte prefix with readLength 4096 returns 8, and the next call reads upstream.
        if (prefixOffset < prefix.length) {
            int count = Math.min(readLength, prefix.length - prefixOffset);
            System.arraycopy(prefix, prefixOffset, buffer, offset, count);
            prefixOffset += count;
            return count;
        }
        return current.read(buffer, offset, readLength);
    }

    @Override
    public Uri getUri() {
        return openedUri;
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return responseHeaders;
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
        if (transferListener == null) {
            return;
        }
        transferListeners.add(transferListener);
        // Listeners are attached to upstream only; the in-memory sources created in open never
        // receive them.
        upstream.addTransferListener(transferListener);
    }

    @Override
    public void close() throws IOException {
        // Closing a source that is not open does nothing; the finally block resets state even if
        // close throws, so the next open starts clean.
        if (activeDataSource != null) {
            try {
                activeDataSource.close();
            } finally {
                activeDataSource = null;
                prefix = new byte[0];
                prefixOffset = 0;
                openedUri = null;
                responseHeaders = Collections.emptyMap();
            }
        }
    }

    private void closeQuietly() {
        try {
            close();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Copies the root URI's query onto an http(s) request on the same host that has no query of its own.
     * An existing query on the request is never overridden.
     */
    private DataSpec inheritRootQueryWhenMissing(DataSpec spec) {
        if (rootUri == null || spec == null || spec.uri == null) {
            return spec;
        }
        Uri requestUri = spec.uri;
        String scheme = requestUri.getScheme();
        boolean httpLike = "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
        if (!httpLike) {
            return spec;
        }
        String masterQuery = rootUri.getEncodedQuery();
        if (masterQuery == null || masterQuery.isEmpty()) {
            return spec;
        }
        String masterHost = rootUri.getHost();
        String requestHost = requestUri.getHost();
        // The host check passes when either host is null; only two non-null hosts that differ
        // block inheritance.
        if (masterHost != null && requestHost != null && !masterHost.equalsIgnoreCase(requestHost)) {
            return spec;
        }
        String requestQuery = requestUri.getEncodedQuery();
        if (requestQuery != null && !requestQuery.isEmpty()) {
            return spec;
        }
        // The encoded query is copied verbatim, so escapes are not re-encoded; a root ending in
        // ?t=1 turns a same-host request for /seg1.ts into /seg1.ts?t=1.
        Uri withAuth = requestUri.buildUpon()
                .encodedQuery(masterQuery)
                .build();
        return spec.buildUpon().setUri(withAuth).build();
    }

    /**
     * Loops because one read may return fewer bytes than asked for; it stops at target or end of
     * input and returns how many bytes were filled.
     */
    private static int readUpTo(DataSource source, byte[] buffer, int target) throws IOException {
        int total = 0;
        while (total < target) {
            int count = source.read(buffer, total, target - total);
            if (count == C.RESULT_END_OF_INPUT) {
                break;
            }
            total += count;
        }
        return total;
    }

    private static byte[] readCompleteWrappedResponse(byte[] first, int firstLength, DataSource source) throws IOException {
        // The probed bytes are written first, so the result holds the response from byte 0; the
        // rest is read in 32 KiB chunks until end of input.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(32 * 1024, firstLength));
        int total = 0;
        out.write(first, 0, firstLength);
        total += firstLength;
        byte[] buffer = new byte[32 * 1024];
        int read;
        while ((read = source.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT) {
            total += read;
            // The limit is checked before the chunk is written, so the buffer never holds more
            // than the cap.
            if (total > MAX_WRAPPED_SEGMENT_BYTES) {
                throw new IOException("PNG-wrapped segment exceeds safe size limit");
            }
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    /**
     * Compares the fixed 8-byte PNG file signature; the length guard rejects short reads.
     */
    private static boolean isPngWrappedSegment(byte[] data, int length) {
        return data != null
                && length >= PNG_SIGNATURE_LENGTH
                && (data[0] & 0xff) == 0x89
                && data[1] == 'P'
                && data[2] == 'N'
                && data[3] == 'G'
                && data[4] == '\r'
                && data[5] == '\n'
                && data[6] == 0x1A
                && data[7] == '\n';
    }

    /**
     * Walks PNG chunks, each made of a 4-byte big-endian length, a 4-byte type, the data and a
     * 4-byte CRC, so the next chunk starts at offset + 12 + length. An IHDR chunk of length 13 at
     * offset 8 ends at 33; an IEND of length 0 at 33 gives 45, which is returned.
     */
    private static int findPngEndOffset(byte[] data) {
        if (!isPngWrappedSegment(data, data == null ? 0 : data.length)) {
            return -1;
        }
        int offset = PNG_SIGNATURE_LENGTH;
        while (offset + 12 <= data.length) {
            // Assembled as a long so a length with the top bit set stays positive instead of
            // wrapping negative as an int.
            long length = ((long) (data[offset] & 0xff) << 24)
                    | ((long) (data[offset + 1] & 0xff) << 16)
                    | ((long) (data[offset + 2] & 0xff) << 8)
                    | ((long) (data[offset + 3] & 0xff));
            long next = offset + 12L + length;
            // Returns -1 when a chunk would run past the buffer, which covers truncated data; the
            // second test keeps the later int casts in range.
            if (next > data.length || next > Integer.MAX_VALUE) {
                return -1;
            }
            if (data[offset + 4] == 'I'
                    && data[offset + 5] == 'E'
                    && data[offset + 6] == 'N'
                    && data[offset + 7] == 'D') {
                return (int) next;
            }
            offset = (int) next;
        }
        // The loop ends once fewer than 12 bytes remain; no IEND was found.
        return -1;
    }
}
