// Stands in for the terminal's licence server ("license" in ServiceManager): it refuses every licence.
package com.pelnelio.server.license;

import com.pelnelio.license.ILicenseManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class LicenseService extends ILicenseManager.Stub {
    public static final int STATUS_UNKNOWN = -1;
    public static final int STATUS_REFUSED = 0;

    private final Set<String> mChecked = Collections.synchronizedSet(new HashSet<String>());

    @Override
    public void licenseUpdated(String licensePath) {
        mChecked.add(licensePath);
    }

    @Override
    public int getImportStatus(String licensePath) {
        return mChecked.contains(licensePath) ? STATUS_REFUSED : STATUS_UNKNOWN;
    }

    @Override
    public boolean tryImport(String path) {
        mChecked.add(path);
        return false;
    }

    @Override
    public Map getPurchasedApps() {
        return Collections.emptyMap();
    }

    @Override
    public String getPresentLicense() {
        return null;
    }

    @Override
    public boolean isInitialImported() {
        return false;
    }
}
