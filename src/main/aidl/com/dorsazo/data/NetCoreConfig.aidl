package com.dorsazo.data;

parcelable NetCoreConfig;
