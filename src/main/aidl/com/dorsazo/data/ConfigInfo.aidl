package com.dorsazo.data;

parcelable ConfigInfo;
