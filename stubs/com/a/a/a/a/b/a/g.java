// Stand-in for the Aliyun OSS Android SDK's OSSStsTokenCredentialProvider (obfuscated com.a.a.a.a.b.a.g).
package com.a.a.a.a.b.a;

/**
 * Fixed STS credentials.
 */
public final class g implements b_2 {
  public final String accessKeyId;
  public final String accessKeySecret;
  public final String securityToken;

  public g(String accessKeyId, String accessKeySecret, String securityToken) {
    this.accessKeyId = accessKeyId;
    this.accessKeySecret = accessKeySecret;
    this.securityToken = securityToken;
  }

  @Override
  public g getFederationToken() {
    return this;
  }
}
