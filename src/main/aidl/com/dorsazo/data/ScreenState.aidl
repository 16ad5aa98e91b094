package com.dorsazo.data;

parcelable ScreenState;
