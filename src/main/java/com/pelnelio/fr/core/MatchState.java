/*
 * The states a match process can report: face matching or fingerprint verification.
 */
package com.pelnelio.fr.core;

public enum MatchState {

    MATCH_FACE,

    VERIFY_FINGERPRINT,
}
