package com.dorsazo.data;

parcelable DnsResult;
