package com.pelnelio.server.settingsmanager;

/** Stands for the settings-manager service object handed to BBoxUtils.serviceReady. */
public class SettingsService {
}
