package com.dorsazo.data;

parcelable ErrorInfo;
