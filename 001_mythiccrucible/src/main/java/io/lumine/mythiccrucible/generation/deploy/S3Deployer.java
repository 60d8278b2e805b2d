/*
 * Uploads a generated resource pack zip, plus a text file holding its hex hash, to an
 * S3-compatible bucket. The constructor reads the endpoint, credentials, region and storage flags
 * once and builds a single S3Client that lasts as long as the deployer. Each deployPack call reads
 * the key and bucket again, hashes the file through the DeploymentManager, and then makes two puts
 * in order: the pack first, then the hash. Any failure is logged and returned as a null result
 * instead of being thrown, and close releases the client.
 */
package io.lumine.mythiccrucible.generation.deploy;

import io.lumine.mythic.bukkit.utils.config.properties.Property;
import io.lumine.mythic.bukkit.utils.config.properties.PropertyHolder;
import io.lumine.mythic.bukkit.utils.config.properties.types.BooleanProp;
import io.lumine.mythic.bukkit.utils.config.properties.types.StringProp;
import io.lumine.mythic.core.config.Scope;
import io.lumine.mythiccrucible.generation.GenerationLog;

import java.io.File;
import java.net.URI;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.core.checksums.RequestChecksumCalculation;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3Configuration;
import software.amazon.awssdk.services.s3.model.ObjectCannedACL;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;

public class S3Deployer implements PackDeployer, PropertyHolder {

    /**
     * Each property is read through get(this), so it resolves against this holder's node,
     * Generation.Deployment.S3.
     */
    private static final StringProp ENDPOINT = Property.String(Scope.GENERATION, "Authentication.Endpoint");
    private static final StringProp ACCESS_KEY = Property.String(Scope.GENERATION, "Authentication.AccessKey");
    private static final StringProp SECRET_KEY = Property.String(Scope.GENERATION, "Authentication.SecretKey");
    private static final StringProp REGION = Property.String(Scope.GENERATION, "Authentication.Region", "us-east-1");
    /**
     * With the default key, the bucket receives objects named resource_pack.zip and
     * resource_pack.zip.hash.
     */
    private static final StringProp KEY = Property.String(Scope.GENERATION, "Storage.Key", "resource_pack");
    private static final StringProp BUCKET = Property.String(Scope.GENERATION, "Storage.Bucket", "packs");
    private static final BooleanProp PATH_STYLE = Property.Boolean(Scope.GENERATION, "Storage.PathStyle", false);
    private static final BooleanProp CHUNKED_ENCODING = Property.Boolean(Scope.GENERATION, "Storage.ChunkedEncoding", true);
    private static final BooleanProp PUBLIC_READ = Property.Boolean(Scope.GENERATION, "Storage.PublicRead", true);

    private final DeploymentManager manager;
    private final S3Client s3Client;
    /**
     * Captured once at construction, unlike the key and bucket, which are re-read on every deploy.
     */
    private final boolean publicRead;

    public S3Deployer(DeploymentManager manager) {
        this.manager = manager;

        String endpoint = ENDPOINT.get(this);
        String accessKey = ACCESS_KEY.get(this);
        String secretKey = SECRET_KEY.get(this);
        String regionString = REGION.get(this);
        Boolean pathStyle = PATH_STYLE.get(this);
        Boolean chunkedEncoding = CHUNKED_ENCODING.get(this);
        this.publicRead = PUBLIC_READ.get(this);

        Region region;
        // Any error while resolving the configured region is logged, and the client is still built
        // against us-east-1.
        try {
            region = Region.of(regionString);
        } catch (Throwable ex) {
            GenerationLog.error("Invalid S3 region '" + regionString + "', falling back to us-east-1", ex);
            region = Region.US_EAST_1;
        }

        // The lambda hands the same static key pair to every request the client signs.
        AwsBasicCredentials awsCreds = AwsBasicCredentials.create(accessKey, secretKey);
        // URI.create throws on an endpoint string that is not a valid URI, so a bad endpoint makes
        // this constructor fail rather than deployPack.
        this.s3Client = S3Client.builder()
                .region(region)
                .credentialsProvider(() -> awsCreds)
                .endpointOverride(URI.create(endpoint))
                // Checksums only where the operation needs one: S3-compatible servers reject the
                // checksum trailer the SDK otherwise adds to every upload.
                .requestChecksumCalculation(RequestChecksumCalculation.WHEN_REQUIRED)
                .serviceConfiguration(S3Configuration.builder()
                        .pathStyleAccessEnabled(pathStyle)
                        .chunkedEncodingEnabled(chunkedEncoding)
                        .build())
                .build();
    }

    @Override
    public DeploymentResult deployPack(File file) {
        String key = KEY.get(this);
        String bucket = BUCKET.get(this);
        // Both object names come from one key: "resource_pack" gives "resource_pack.zip" and
        // "resource_pack.zip.hash".
        String packKey = key + ".zip";
        String hashKey = key + ".zip.hash";

        byte[] hash;
        // The hash is computed before any upload, so a hashing failure leaves the bucket untouched
        // and returns null.
        try {
            hash = manager.calculateSHA1(file);
        } catch (Throwable ex) {
            GenerationLog.error("Failed to calculate resource pack hash " + file.getAbsolutePath(), ex);
            return null;
        }

        try {
            var packPutBuilder = PutObjectRequest.builder()
                    .bucket(bucket)
                    .key(packKey)
                    .contentType("application/zip");
            // The public-read ACL is attached only when PublicRead is set; otherwise the object
            // gets whatever the bucket applies by default.
            if (publicRead) packPutBuilder.acl(ObjectCannedACL.PUBLIC_READ);
            // The zip goes up before the hash file, so if the second put fails the new zip is
            // already stored and the method still returns null.
            s3Client.putObject(packPutBuilder.build(), RequestBody.fromFile(file));

            var hashPutBuilder = PutObjectRequest.builder()
                    .bucket(bucket)
                    .key(hashKey)
                    .contentType("text/plain");
            if (publicRead) hashPutBuilder.acl(ObjectCannedACL.PUBLIC_READ);
            // The hash file body is the hex text produced by the manager's bytesToHex, not the raw
            // hash bytes.
            s3Client.putObject(hashPutBuilder.build(), RequestBody.fromString(manager.bytesToHex(hash)));
        } catch (Throwable ex) {
            GenerationLog.error("S3: upload failed for bucket=" + bucket + " key=" + packKey, ex);
            return null;
        }

        // The result carries the same hash bytes that were written as hex to the hash object.
        return DeploymentResult.of(hash);
    }

    @Override
    public void close() {
        s3Client.close();
    }

    @Override
    public String getPropertyNode() {
        return "Generation.Deployment.S3";
    }

}
