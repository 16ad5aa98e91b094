// Stand-in for the Aliyun OSS Android SDK's ClientConfiguration (obfuscated com.a.a.a.a.a), a library served only as
// an AAR.
package com.a.a.a.a;

/**
 * The timeouts and retries the client (d_2) uses.
 */
public final class a_2 {
  int connectionTimeout = 15000;
  int socketTimeout = 15000;
  int maxConcurrentRequest = 1;
  int maxErrorRetry = 2;

  /** setMaxConcurrentRequest; the client runs one request at a time on its caller's thread. */
  public void a(int n) {
    maxConcurrentRequest = n;
  }

  /** setSocketTimeout. */
  public void b(int ms) {
    socketTimeout = ms;
  }

  /** setConnectionTimeout. */
  public void c(int ms) {
    connectionTimeout = ms;
  }

  /** setMaxErrorRetry. */
  public void d(int n) {
    maxErrorRetry = n;
  }
}
