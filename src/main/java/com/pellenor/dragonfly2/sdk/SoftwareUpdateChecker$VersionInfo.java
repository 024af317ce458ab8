package com.pellenor.dragonfly2.sdk;

import java.util.Locale;

/**
 * Version info with download links per platform, tied to its checker.
 */
public class SoftwareUpdateChecker$VersionInfo {
    public String version;
    public String patch_url_linux;
    public String patch_url_macos;
    final SoftwareUpdateChecker this$0;

    @Override
    public String toString() {
        return String.format(Locale.US, "Version: %s, Linux download: %s, macOS download: %s", this.version,
                this.patch_url_linux, this.patch_url_macos);
    }

    public SoftwareUpdateChecker$VersionInfo(SoftwareUpdateChecker this$0) {
        this.this$0 = this$0;
    }
}
