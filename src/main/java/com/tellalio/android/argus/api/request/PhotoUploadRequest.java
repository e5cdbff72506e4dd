/*
 * Uploads a photo file as a multipart form POST to v2/photos and returns the parsed reply as a
 * generic map. The Uri given through the constructor or the Builder must convert to a
 * java.io.File: URI.create rejects invalid syntax, and the File(URI) constructor throws for
 * anything that is not an absolute, hierarchical "file" URI. The part is always labelled
 * image/jpeg, whatever the file actually holds.
 */
package com.tellalio.android.argus.api.request;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.Session;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class PhotoUploadRequest
        extends AbstractAPIRequest<HashMap<String, Object>> {

    /**
     * The media type is parsed once and reused for every upload.
     */
    private static final MediaType MEDIA_TYPE_IMAGE_JPEG = MediaType.parse("image/jpeg");

    private Uri mPhotoUri;

    public static class Builder
            implements AbstractAPIRequest.Builder<HashMap<String, Object>> {

        // Mandatory fields
        private final Uri mPhotoUri;

        // Optional fields
        private Session mSession;

        public Builder(@NonNull Uri photoUri) {
            mPhotoUri = photoUri;
        }

        public Builder addSession(Session session) {
            mSession = session;
            return this;
        }

        /**
         * Creates the {@link PhotoUploadRequest}.
         *
         * @return {@link PhotoUploadRequest}
         */

        @Override
        public PhotoUploadRequest build() {
            return new PhotoUploadRequest(mSession, mPhotoUri);
        }
    }

    public PhotoUploadRequest(@NonNull Uri photoUri) {
        this(null, photoUri);
    }

    public PhotoUploadRequest(Session session, @NonNull Uri photoUri) {
        super("POST", session);

        // The Uri is only stored here; it is turned into a file path when getRequestBody is
        // called, so a bad Uri fails there, not at construction.
        mPhotoUri = photoUri;
    }

    @NonNull
    public Uri getPhotoUri() {
        return mPhotoUri;
    }

    @Override
    public String getEncodedPath() {
        return "v2/photos";
    }

    @Override
    public Map<String, String> getHttpParameters() {
        // Returning null means this request adds no query parameters.
        return null;
    }

    @Override
    public RequestBody getRequestBody() {

        // Create a multi-part builder with the appropriate media type
        final MultipartBuilder multipartBuilder = new MultipartBuilder();
        // FORM makes the body multipart/form-data, which the Content-Disposition header of the
        // part below relies on.
        multipartBuilder.type(MultipartBuilder.FORM);

        // Add the file to the request body
        final File photoFile = new File(URI.create(mPhotoUri.toString()));
        // The single part is named "image", and OkHttp reads the file's bytes when it writes the
        // body, so the file must still exist at that point.
        multipartBuilder.addPart(
                Headers.of("Content-Disposition", "form-data; name=\"image\""),
                RequestBody.create(MEDIA_TYPE_IMAGE_JPEG, photoFile));

        // Construct and return the request body
        return multipartBuilder.build();
    }

    @Override
    public HashMap<String, Object> parseResponse(InputStream response)
            throws APIException {

        try {
            final ObjectMapper mapper = getSharedObjectMapper();
            JsonNode payload = mapper.readTree(response);

            ensureNotErrorOrThrowException(payload);

            // The raw HashMap gives Jackson's default types: string keys, with values as nested
            // maps, lists, strings, numbers, booleans or null.
            HashMap<String, Object> photoRef = mapper.treeToValue(payload, HashMap.class);

            return photoRef;

        } catch (IOException ioException) {
            // Read and mapping failures are both IOExceptions and reach the caller as
            // APIException.
            throw new APIException(ioException);
        }
    }

}
