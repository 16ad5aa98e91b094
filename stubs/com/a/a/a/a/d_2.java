// Stand-in for the Aliyun OSS Android SDK's OSSClient (obfuscated com.a.a.a.a.d), a library served only as an AAR.
package com.a.a.a.a;

import android.content.Context;
import android.util.Log;

import com.a.a.a.a.b.a.b_2;
import com.a.a.a.a.b.a.g;
import com.a.a.a.a.e.v;
import com.a.a.a.a.e.w;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * PutObject sends the file with an HTTP PUT to endpoint/bucket/object, the STS key id and security token in its
 * headers. An answer other than 2xx is a ServiceException with OSS's error code, a failed transfer (retried as
 * the configuration says) a ClientException.
 */
public final class d_2 {
  private static final Pattern ERROR_CODE = Pattern.compile("<Code>(.*?)</Code>");
  private final String endpoint;
  private final b_2 credentials;
  private final OkHttpClient http;
  private final int maxErrorRetry;

  public d_2(Context context, String endpoint, b_2 credentials, a_2 config) {
    this.endpoint = endpoint;
    this.credentials = credentials;
    http = new OkHttpClient.Builder()
        .connectTimeout(config.connectionTimeout, TimeUnit.MILLISECONDS)
        .readTimeout(config.socketTimeout, TimeUnit.MILLISECONDS)
        .writeTimeout(config.socketTimeout, TimeUnit.MILLISECONDS)
        .build();
    maxErrorRetry = config.maxErrorRetry;
  }

  /** putObject. */
  public w a(v request) throws ClientException, ServiceException {
    g token = credentials.getFederationToken();
    String url = endpoint + "/" + request.bucketName + "/" + request.objectKey;
    Request put = new Request.Builder().url(url)
        .header("Authorization", "OSS " + token.accessKeyId)
        .header("x-oss-security-token", token.securityToken)
        .put(RequestBody.create(MediaType.parse("application/octet-stream"), new File(request.uploadFilePath)))
        .build();
    for (int attempt = 0; ; attempt++) {
      if (com.a.a.a.a.b.d_2.isEnabled()) Log.d("OSS", "PUT " + url + " (attempt " + (attempt + 1) + ")");
      try (Response response = http.newCall(put).execute()) {
        if (response.isSuccessful()) return new w();
        String body = response.body() == null ? "" : response.body().string();
        Matcher code = ERROR_CODE.matcher(body);
        throw new ServiceException(response.code(), code.find() ? code.group(1) : "", body);
      } catch (IOException e) {
        if (attempt >= maxErrorRetry) throw new ClientException(e.getMessage(), e);
      }
    }
  }
}
