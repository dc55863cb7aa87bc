package com.pelnelio.tts;

interface ITTSManager {
    boolean translate(String data);
}
