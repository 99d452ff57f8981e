/*
 * Runs bucket and object operations against an S3-compatible endpoint through the AWS SDK. Each
 * instance holds credentials, an endpoint and an HTTP/HTTPS choice. The MD5 of these four values
 * keys a static map of clients, so instances with equal values share one AmazonS3 client across
 * the JVM. Every operation goes through getConnection, which builds the client on first use.
 * Clients are never removed.
 */
package com.calnetor.paas.utility;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class S3Util {

    /**
     * The SSL flag is part of the key, so an HTTPS instance never shares the client of an HTTP one.
     */
    private static Map<String, AmazonS3> connectionMap = new ConcurrentHashMap<String, AmazonS3>();

    private String accessKey;
    private String secretKey;
    private String endpoint;
    private String key;
    private boolean isSsl = false;

    public String getAccessKey() {
        return accessKey;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }


    private static final int BUFFER_SIZE = 4096;

    public S3Util(String accessKey, String secretKey, String endpoint, boolean isSsl) {
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        this.endpoint = endpoint;
        this.isSsl = isSsl;
        // The setters do not recompute this key, so changed credentials or endpoint take effect
        // only after init.
        this.key = MD5.md5(accessKey, secretKey, endpoint, String.valueOf(isSsl));
    }

    public void init() {
        this.key = MD5.md5(accessKey, secretKey, endpoint, String.valueOf(isSsl));
        // Connects eagerly, so client construction happens here instead of on the first operation.
        this.getConnection();
    }

    /**
     * 获取当前S3连接
     *
     * @return 当前连接
     */
    private AmazonS3 getConnection() {
        AmazonS3 conn = connectionMap.get(key);
        if (conn != null) {
            return conn;
        }
        // The second lookup inside the lock stops two threads that both missed from building and
        // storing separate clients.
        synchronized (connectionMap) {
            conn = connectionMap.get(key);
            if (conn != null) {
                return conn;
            }
            BasicAWSCredentials credentials = new BasicAWSCredentials(accessKey, secretKey);
            ClientConfiguration configuration = new ClientConfiguration();
            configuration.setProtocol(isSsl ? Protocol.HTTPS : Protocol.HTTP);
            conn = new AmazonS3Client(credentials, configuration);
            conn.setEndpoint(endpoint);
            connectionMap.put(key, conn);
            return conn;
        }
    }

    /**
     * 列出所有桶
     *
     * @return 所有桶列表
     */
    public List<Bucket> listBuckets() {
        return this.getConnection().listBuckets();
    }

    /**
     * 创建桶
     *
     * @param bucketName 桶名称
     */
    public Bucket createBucket(String bucketName) {
        return this.getConnection().createBucket(bucketName);
    }

    /**
     * 删除桶
     *
     * @param bucketName 桶名称
     */
    public void deleteBucket(String bucketName) {
        this.getConnection().deleteBucket(bucketName);
    }

    /**
     * 创建实例
     *
     * @param bucketName 桶名称
     * @param objectName 实例名称
     * @param content    文件二进制内容
     */
    public void createObject(String bucketName, String objectName, byte[] content) {
        // Wraps the whole array with empty metadata and stores it under objectName, replacing any
        // object already there.
        this.getConnection().putObject(bucketName, objectName, new ByteArrayInputStream(content), new ObjectMetadata());
    }

    /**
     * 设置实例存取权限
     *
     * @param bucketName 桶名称
     * @param objectName 实例名称
     * @param access     存取权限
     */
    public void setObjectAcl(String bucketName, String objectName, CannedAccessControlList access) {
        this.getConnection().setObjectAcl(bucketName, objectName, access);
    }

    /**
     * 设置桶存取权限
     *
     * @param bucketName 桶名称
     * @param access     存取权限
     */
    public void setBucketAcl(String bucketName, CannedAccessControlList access) {
        this.getConnection().setBucketAcl(bucketName, access);
    }

    /**
     * 获取实例
     *
     * @param bucketName 桶名称
     * @param objectName 实例名称
     * @return 实例二进制内容
     */
    public byte[] retrieveObject(String bucketName, String objectName) throws IOException {

        // Reads the whole object into memory. The stream is closed even on failure, and a close
        // error is swallowed so it cannot hide the read's result or exception.
        InputStream in = null;
        try {
            in = this.getConnection().getObject(bucketName, objectName).getObjectContent();
            return StreamUtil.getBytesByInputStream(in);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * 生成实例对应的外部链接
     *
     * @param bucketName 桶名称
     * @param objectName 实例名称
     * @return 对应的外部链接
     */
    public URL generateDownloadUrl(String bucketName, String objectName) {
        // No expiration is set, so the SDK default applies; the URL is signed with this instance's
        // credentials.
        GeneratePresignedUrlRequest request = new GeneratePresignedUrlRequest(bucketName, objectName);
        return this.getConnection().generatePresignedUrl(request);
    }
}
