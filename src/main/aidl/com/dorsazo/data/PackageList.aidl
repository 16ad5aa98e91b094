package com.dorsazo.data;

parcelable PackageList;
