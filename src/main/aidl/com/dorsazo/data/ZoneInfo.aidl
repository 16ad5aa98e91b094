package com.dorsazo.data;

parcelable ZoneInfo;
