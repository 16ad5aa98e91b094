package com.dorsazo.data;

parcelable Token;
