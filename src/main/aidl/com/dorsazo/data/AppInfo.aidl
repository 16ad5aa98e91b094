package com.dorsazo.data;

parcelable AppInfo;
