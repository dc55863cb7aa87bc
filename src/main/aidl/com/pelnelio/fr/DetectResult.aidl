package com.pelnelio.fr;
parcelable DetectResult;
