// Stand-in for the Aliyun OSS Android SDK's PutObjectRequest (obfuscated com.a.a.a.a.e.v): a file to store.
package com.a.a.a.a.e;

public final class v {
  public final String bucketName;
  public final String objectKey;
  public final String uploadFilePath;

  public v(String bucketName, String objectKey, String uploadFilePath) {
    this.bucketName = bucketName;
    this.objectKey = objectKey;
    this.uploadFilePath = uploadFilePath;
  }
}
