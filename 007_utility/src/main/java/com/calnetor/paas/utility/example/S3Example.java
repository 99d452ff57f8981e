/*
 * Drives S3Util from the command line, one call per run, with the endpoint, keys and SSL choice
 * read from s3.properties on the classpath (the test settings; run with exec.classpathScope=test).
 * Commands: list | create <bucket> | delete <bucket> | put <bucket> <key> <file>
 * | get <bucket> <key> <file> | acl <bucket> [<key>] <CannedAccessControlList name> | url <bucket> <key>
 */
package com.calnetor.paas.utility.example;

import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.calnetor.paas.utility.S3Util;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

public class S3Example {

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        try (InputStream in = S3Example.class.getResourceAsStream("/s3.properties")) {
            settings.load(in);
        }
        S3Util s3 = new S3Util(settings.getProperty("s3.accessKey"), settings.getProperty("s3.secretKey"),
                settings.getProperty("s3.host") + ":" + settings.getProperty("s3.port"),
                Boolean.parseBoolean(settings.getProperty("s3.ssl")));
        String command = args[0];
        if ("list".equals(command)) {
            for (Bucket bucket : s3.listBuckets()) {
                System.out.println(bucket.getName() + " " + bucket.getCreationDate());
            }
        } else if ("create".equals(command)) {
            System.out.println("created " + s3.createBucket(args[1]).getName());
        } else if ("delete".equals(command)) {
            s3.deleteBucket(args[1]);
            System.out.println("deleted " + args[1]);
        } else if ("put".equals(command)) {
            s3.createObject(args[1], args[2], Files.readAllBytes(Paths.get(args[3])));
            System.out.println("put " + args[1] + "/" + args[2]);
        } else if ("get".equals(command)) {
            byte[] content = s3.retrieveObject(args[1], args[2]);
            Files.write(Paths.get(args[3]), content);
            System.out.println("got " + content.length + " bytes into " + args[3]);
        } else if ("acl".equals(command) && args.length == 3) {
            s3.setBucketAcl(args[1], CannedAccessControlList.valueOf(args[2]));
            System.out.println("bucket " + args[1] + " acl " + args[2]);
        } else if ("acl".equals(command)) {
            s3.setObjectAcl(args[1], args[2], CannedAccessControlList.valueOf(args[3]));
            System.out.println("object " + args[1] + "/" + args[2] + " acl " + args[3]);
        } else if ("url".equals(command)) {
            System.out.println(s3.generateDownloadUrl(args[1], args[2]));
        }
    }
}
