// Stand-in for the Aliyun OSS Android SDK's OSSCredentialProvider (obfuscated com.a.a.a.a.b.a.b).
package com.a.a.a.a.b.a;

public interface b_2 {
  /** The STS credentials: access key id, access key secret, security token. */
  g getFederationToken();
}
