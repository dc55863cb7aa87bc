package com.pelnelio.fr;
parcelable FaceQuality;
