// Stand-in for the AWS SDK's S3Object: an object's content as a stream.
package com.amazonaws.services.s3.model;

import java.io.InputStream;

public class S3Object {
    private final InputStream content;

    public S3Object(InputStream content) {
        this.content = content;
    }

    /**
     * Returns a plain InputStream, where the real method gives an S3ObjectInputStream.
     */
    public InputStream getObjectContent() {
        return content;
    }
}
