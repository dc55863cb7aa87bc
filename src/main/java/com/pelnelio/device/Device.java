/*
 * Groups the input and output device kinds that the device layer takes and reports.
 */
package com.pelnelio.device;

/**
 * Kinds of devices the device layer reports.
 */
public class Device {

    public enum Input {
        IDCARD, QRCODE, M1_CARD, CPU_A_CARD, CPU_B_CARD, SOCIAL_CARD, FOREIGNER_ID_CARD, PASSPORT,
        WIEGAND_INPUT, FINGERPRINT
    }

    public enum Output {
        MEMORY
    }
}
