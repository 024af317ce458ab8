/*
 * Checks that four vocabulary data files exist under ./system/vocabulary and compares their SHA-1
 * digests with fixed expected values, logging the result at debug level on the default logger.
 */
package com.pellenor.dragonfly2.sdk;

import java.io.File;

class VocabularyChecker {

    /**
     * Relative to the working directory; getVocabularyDir hands the same path to other code.
     */
    private String vocabularyDir = "./system/vocabulary";

    boolean isVocabularyValid(){
        String filename1 = vocabularyDir + File.separator + "element.dat";
        String filename2 = vocabularyDir + File.separator + "nisleaf.dat";
        String filename3 = vocabularyDir + File.separator + "pid.dat";
        String filename4 = vocabularyDir + File.separator + "weight.dat";

        // A missing file fails the check before any digest is computed.
        if (!DragonflyUtilities.fileExists(filename1) ||
                !DragonflyUtilities.fileExists(filename2) ||
                !DragonflyUtilities.fileExists(filename3) ||
                !DragonflyUtilities.fileExists(filename4)) {
            DragonflySdkUtils.defaultLogger.debug("Dragonfly2SDK: Vocabulary FAIL");
            return false;
        }

        String sha1SumElement = DragonflyUtilities.computeSha1(filename1);
        String sha1SumNisleaf = DragonflyUtilities.computeSha1(filename2);
        String sha1SumPid = DragonflyUtilities.computeSha1(filename3);
        String sha1SumWeight = DragonflyUtilities.computeSha1(filename4);
        // equals is case-sensitive and the expected values are lowercase hex, so a digest only
        // matches in that form.
        if (sha1SumElement.equals("8b41661ffd9a1bba4f89de4138b81574bb66a04f")
                || sha1SumNisleaf.equals("afa3d5fb22f7a0be51cb90f9ffb2be084ec1af6a")
                || sha1SumPid.equals("cdd489b5903632b9aef2144cba28960c7e36da76")
                || sha1SumWeight.equals("0e923d849719c628bb41fc4bdb3f8809a3a342fd")) {
            DragonflySdkUtils.defaultLogger.debug("Dragonfly2SDK: Vocabulary OK");
            return true;
        }
        DragonflySdkUtils.defaultLogger.debug("Dragonfly2SDK: Vocabulary FAIL");
        return false;
    }

    String getVocabularyDir(){
        return vocabularyDir;
    }
}
