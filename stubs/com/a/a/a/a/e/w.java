// Stand-in for the Aliyun OSS Android SDK's PutObjectResult (obfuscated com.a.a.a.a.e.w): an object was stored.
package com.a.a.a.a.e;

public final class w {
}
