/*
 * Parses a version check reply. When its state is "done", it reads the message as VersionInfo and
 * stores it on the checker only if that version is newer than the running SDK version.
 */
package com.pellenor.dragonfly2.sdk;

import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

class VersionResponseHandler implements ResponseCallback {

    final VersionPoller poller;

    VersionResponseHandler(VersionPoller vp) {
        poller = vp;
    }

    @Override
    public void onResponse(String responseText) {
        try {
            JSONResponse r = poller.checker.gson.fromJson(responseText, JSONResponse.class);
            if (!r.state.equals("error") && r.state.equals("done")) {
                SoftwareUpdateChecker.VersionInfo vi = poller.checker.gson.fromJson(r.message, SoftwareUpdateChecker.VersionInfo.class);
                DefaultArtifactVersion latestVer = new DefaultArtifactVersion(vi.version);
                DefaultArtifactVersion currentVer = new DefaultArtifactVersion(DragonflySdkUtils.version);
                // Uses Maven version ordering, so e.g. 2.10.0 is newer than 2.9.1, unlike a plain
                // string comparison.
                if (latestVer.compareTo(currentVer) > 0) {
                    poller.checker.versionInfo = vi;
                    DragonflySdkUtils.defaultLogger.info("Dragonfly2SDK:  New application version available: " + poller.checker.versionInfo);
                }
            }
        } catch (Exception e) {
            // Any parse or comparison failure is logged at trace level and leaves versionInfo
            // unchanged.
            DragonflySdkUtils.defaultLogger.trace("Dragonfly2SDK:  GET_VERSION error " + responseText);
        }
    }
}
