// Stand-in for the AWS SDK's AmazonS3Client (Amazon S3 object storage).
// Objects come from a local folder: bucket B key K is the file <dir>/B/K, where <dir> is the
// system property "tlc.s3.dir" (default "stubs/s3"). A missing object answers 404 as S3 does.
package com.amazonaws.services.s3;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.S3Object;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class AmazonS3Client {
    // The local folder serves every region, and needs no credentials.
    public AmazonS3Client(CognitoCachingCredentialsProvider credentialsProvider) {
    }

    public void setRegion(Region region) {
    }

    public S3Object getObject(GetObjectRequest request) {
        File dir = new File(System.getProperty("tlc.s3.dir", "stubs/s3"), request.getBucketName());
        try {
            return new S3Object(new FileInputStream(new File(dir, request.getKey())));
        } catch (FileNotFoundException e) {
            // The real exception for a missing key also carries the S3 error code NoSuchKey and a
            // request id; this one has only the message and the status.
            throw new AmazonS3Exception("The specified key does not exist.", 404);
        }
    }
}
