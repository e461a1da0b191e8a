/*
 * Wraps an InputStream as an OkHttp request body that declares a fixed length and copies that many
 * bytes from the stream on writeTo.
 */
package com.jalririx.playback.server;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;
import okio.Okio;

/**
 * A request body of a known length read from a stream; the stream is left open for its owner.
 */
public class FixedLengthStreamRequestBody extends RequestBody {
    private final MediaType contentType;
    private final InputStream inputStream;
    private final long length;

    private FixedLengthStreamRequestBody(MediaType contentType, InputStream inputStream, long length) {
        this.contentType = contentType;
        this.inputStream = inputStream;
        this.length = length;
    }

    public static RequestBody create(MediaType contentType, InputStream inputStream, long length) {
        return new FixedLengthStreamRequestBody(contentType, inputStream, length);
    }

    @Override
    public MediaType contentType() {
        return contentType;
    }

    @Override
    public long contentLength() {
        // OkHttp sends this as the Content-Length, so it must equal what writeTo writes.
        return length;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // Copies exactly length bytes: Okio throws EOFException if the stream ends sooner, and any
        // bytes beyond length stay unread.
        sink.write(Okio.source(inputStream), length);
    }
}
