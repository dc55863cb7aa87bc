package com.pelnelio.license;

interface ILicenseManager {
    void licenseUpdated(String licensePath);
    int getImportStatus(String licensePath);
    boolean tryImport(String path);
    Map getPurchasedApps();
    String getPresentLicense();
    boolean isInitialImported();
}
