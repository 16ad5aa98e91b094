package com.a.a.a.a.e;

/** Stand-in for the Aliyun OSS Android SDK's PutObjectResult (obfuscated com.a.a.a.a.e.w): an object was stored. */
public final class w {
}
