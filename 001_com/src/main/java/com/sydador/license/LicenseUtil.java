/*
 * Holds one lazily created LicenseManager and one license file location in static fields.
 * checkLicense builds both on first use, and setLicenseFile drops the cached manager so the next
 * call loads from the new file.
 */
package com.sydador.license;

import java.io.File;

public abstract class LicenseUtil {

    private static LicenseManager licenseManager;
    private static File licenseFile;

    public static LicenseManager getLicenseManager() {
        if (licenseManager == null) {
            licenseManager = new LicenseManager(getLicenseFile());
        }
        return licenseManager;
    }

    public static File getLicenseFile() {
        if (licenseFile == null) {
            String licDir = null;
            String homePath = System.getProperty("user.home");

            if (homePath != null && !homePath.isEmpty()) {
                // The extra "/" after File.separator gives, on Unix, a path like
                // "/home/u//.examplevendor/license.dat", which File reduces to a single separator.
                licDir = homePath + File.separator + "/.examplevendor/license.dat";
            } else {
                // no home directory available, fall back to external storage
                licDir = "/sdcard/examplevendor/license.dat";
            }

            licenseFile = new File(licDir);
        }

        return licenseFile;
    }

    public static void setLicenseFile(File licenseFile) {
        LicenseUtil.licenseFile = licenseFile;
        LicenseUtil.licenseManager = null;
    }

    public static boolean checkLicense(String productKey) {
        // Reuses the cached manager, so its in-memory last-accessed date carries over from one
        // check to the next.
        licenseManager = getLicenseManager();
        return licenseManager.isLicenseValid(productKey);
    }

}
