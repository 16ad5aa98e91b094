package com.dorsazo.data;

parcelable Lookup;
