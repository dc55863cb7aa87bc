package com.pelnelio.fr;
parcelable FaceFeatureRef;
