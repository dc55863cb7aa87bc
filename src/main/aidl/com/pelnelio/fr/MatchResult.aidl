package com.pelnelio.fr;
parcelable MatchResult;
