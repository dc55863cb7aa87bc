package com.pelnelio.fr;
parcelable Person;
