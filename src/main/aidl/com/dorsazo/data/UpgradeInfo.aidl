package com.dorsazo.data;

parcelable UpgradeInfo;
