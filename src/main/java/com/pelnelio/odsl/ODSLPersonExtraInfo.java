package com.pelnelio.odsl;

/**
 * Extra data about the matched person that ODSL passes along with a match.
 */
public class ODSLPersonExtraInfo {
}
