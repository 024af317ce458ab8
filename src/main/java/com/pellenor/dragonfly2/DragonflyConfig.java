/*
 * Holds the app's settings as public static fields with built-in defaults, and fills them from a
 * properties file with selected JVM system properties layered on top. loadConfig reads the file
 * and passes it to applySystemProperties, which writes overrides in and saves the merged set back
 * to disk. loadConfig then parses each known key into its field, sending numbers through
 * parseBoundedInt so bad values fall back to defaults. saveConfig merges the non-null fields of a
 * ConfigRequestResponse into the file as upper-cased keys and then reloads. readConfigResponse
 * maps the file back into a fresh ConfigRequestResponse by field name and type. All state is
 * static, so every load changes, in place, the values the rest of the app reads.
 */
package com.pellenor.dragonfly2;

import com.pellenor.dragonfly2.sdk.DragonflySdkUtils;
import com.pellenor.dragonfly2.sdk.requests.ConfigRequestResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.apache.logging.log4j.Level;

public class DragonflyConfig {

    /**
     * Prefix used in most of the log messages written below.
     */
    public static String    APP_NAME                            = "DragonflyApp";
    
    public static boolean   DRIVING_MODE                        = false;
    public static boolean   START_POSITIONING_ON_INIT           = false;
    public static String    DEFAULT_MAP                         = null;
    public static boolean   UPDATE_DEFAULT_MAP_ON_CHANGE        = false;
    /**
     * The field starts at 0, but an invalid configured value falls back to 86400, not to this
     * initializer.
     */
    public static int       RESET_MAP_ON_LOST_THRESHOLD         = 0;
    
    public static int       WEBSERVER_PORT                      = 5000;
    public static boolean   WEBSERVER_SSL_SUPPORTED             = false;
    public static boolean   WEBSERVER_AUTHENTICATION_REQUIRED   = false;
    /**
     * ALL is index 7 of LOG_LEVELS, the same fallback loadConfig uses for an invalid LOG_LEVEL.
     */
    public static Level     LOG_LEVEL                           = Level.ALL;
    // LOG_LEVEL is configured as an index into this list
    public static List<Level> LOG_LEVELS                        = Arrays.asList(Level.OFF, Level.FATAL, Level.ERROR, Level.WARN, Level.INFO, Level.DEBUG, Level.TRACE, Level.ALL);
    
    public static boolean   JMX_REMOTE_MONITORING_ENABLED       = false;
    public static int       JMX_RMI_REGISTRY_PORT               = 33985;
    public static int       JMX_RMI_SERVER_PORT                 = 33986;
    
    public static int       CAM_IMAGE_WIDTH                     = 640;
    public static int       CAM_IMAGE_HEIGHT                    = 480;
    /**
     * loadConfig accepts only 0 or 1 here and uses 1 for anything else.
     */
    public static int       CAM_PREVIEW_OPTION                  = 1;
    /**
     * Kept as text; nothing in this class parses it as a number.
     */
    public static String    CAM_SOURCE                          = "-1";
    /**
     * Must be mono, stereo or rgb-d, in any case; any other value is replaced with mono when
     * loaded.
     */
    public static String    CAM_MODE                            = "mono";
    
    /**
     * SITE_ID and SITE_USERNAME are mandatory in the file; loadConfig returns -1 if either key is
     * absent.
     */
    public static String    SITE_ID                             = "";
    public static String    SITE_USERNAME                       = "";
    /**
     * Held here in decrypted form; the file stores the encrypted text.
     */
    public static String    SITE_PASSWORD                       = "";

    public static boolean   AUDIBLE_STATUS_ENABLED              = true;

    public static boolean   WEBSERVER_WEBSOCKETS_ENABLED        = true;
    /**
     * Only 0 and 3 survive loading; any other non-negative number becomes 3.
     */
    public static int       MAP_CALIBRATION_METHOD              = 3;
    public static String    CAM_CALIBRATION_FILE                = null;
    /**
     * Either 0 or at least 1000 once loaded; a value from 1 to 999 is raised to 1000.
     */
    public static int       POSITION_UPLOAD_INTERVAL            = 0;
    public static boolean   POSITION_UPLOAD_STORE               = false;
    public static boolean   VIDEO_RECORDING_ENABLED             = false;
    public static boolean   POSITION_LOG_ENABLED                = false;
    public static boolean   MAP_FUSION_ENABLED                  = false;
    
    /**
     * Relative path, so it resolves against the process working directory; the directory-creation
     * code uses the literal ./data/config rather than deriving it from this path.
     */
    public static String    PROPERTIES_FILE                     = "./data/config/dragonfly2.properties";
    public static String    JMX_PASSWORD_FILE                   = "./data/config/jmx_password";
    public static String    JMX_ACCESS_FILE                     = "./data/config/jmx_access";
    public static String    WEBSERVER_KEYSTORE_FILE             = "./data/config/keystore.jks";
    /**
     * Decrypted on load, like SITE_PASSWORD.
     */
    public static String    WEBSERVER_KEYSTORE_PASSWORD         = "";
    /**
     * Kept within 0 to 180 by applyCamFov.
     */
    public static Float     CAM_FOV                             = 0f;
    public static boolean   MAP_SYNC_ENABLED                    = true;

    public static String    PATH_TO_CHROMIUM                    = null;
    public static String    PATH_TO_DEPTH_PREDICTION_FW         = null;
    public static String    DEPTH_PREDICTION_MODEL              = null;
    

    /**
     * Parses the text and clamps it to the range 0 to 180, logging an error whenever it changes
     * the value. For example, "-5" gives 0 and "200" gives 180. Text that does not parse,
     * including null (Float.parseFloat throws NullPointerException), lands in the catch and gives
     * 0.
     */
    private static void applyCamFov(String camFov) {
        try {
            CAM_FOV = Float.parseFloat(camFov);
            // CAM_FOV is a boxed Float, so these comparisons unbox it; it was just assigned from
            // parseFloat, so it is never null here.
            if (CAM_FOV < 0) {
                DragonflySdkUtils.defaultLogger.error(String.format(Locale.US, "Config: key '%s': invalid value '%s', clamped to %f", "CAM_FOV", camFov, 0f));
                CAM_FOV = 0f;
            }
            if (CAM_FOV > 180) {
                DragonflySdkUtils.defaultLogger.error(String.format(Locale.US, "Config: key '%s': invalid value '%s', clamped to %f", "CAM_FOV", camFov, 180f));
                CAM_FOV = 180f;
            }
        } catch (Exception e) {
            DragonflySdkUtils.defaultLogger.error(String.format(Locale.US, "Config: key '%s': invalid value '%s', clamped to %f", "CAM_FOV", camFov, 0f));
            CAM_FOV = 0f;
        }
    }

    /**
     * Copies recognised -D system properties over the matching keys in properties, then rewrites
     * PROPERTIES_FILE with the merged set. An override given once on the command line therefore
     * stays in the file for later runs that lack the flag. Values are copied as raw strings and
     * are validated later by loadConfig. When authenticate is true and credentials are given, they
     * are checked against the server, and the JVM exits if the check fails.
     */
    private static void applySystemProperties(SortedProperties properties, boolean authenticate) {
        if (System.getProperty("vpsServerUrl") != null) {
            DragonflySdkUtils.defaultLogger.info(APP_NAME + ": Config: VPS_SERVER_URL init from system properties, default: '"+
                    com.pellenor.dragonfly2.sdk.ApiEndpoints.getBaseUrl() + "', override: '"
                    + System.getProperty("vpsServerUrl") + "'");
            
            // Stored so that loadConfig's VPS_SERVER_URL branch picks it up and so that it is
            // written into the saved file.
            properties.put("VPS_SERVER_URL", System.getProperty("vpsServerUrl"));
            // The base URL is applied here immediately, and loadConfig applies it again from
            // VPS_SERVER_URL. It comes first, so the first-run credential check below uses it.
            com.pellenor.dragonfly2.sdk.ApiEndpoints.setBaseUrl(properties.getProperty("VPS_SERVER_URL"));
        }

        // Credentials are taken only when siteId is set together with login or userName; if both
        // login and userName are set, login wins.
        if (System.getProperty("siteId") != null && (System.getProperty("userName") != null || System.getProperty("login") != null)) {
            properties.put("SITE_ID", System.getProperty("siteId"));            
            DragonflySdkUtils.defaultLogger.info(APP_NAME + ": Config: SITE_ID init from system properties: " + System.getProperty("siteId"));
            
            if (System.getProperty("login") != null) {
                properties.put("SITE_USERNAME", System.getProperty("login"));
            } else {
                properties.put("SITE_USERNAME", System.getProperty("userName"));
            }
            DragonflySdkUtils.defaultLogger.info(APP_NAME + ": Config: SITE_USERNAME init from system properties: " + properties.getProperty("SITE_USERNAME"));

            // The password is stored encrypted, the same form loadConfig expects to decrypt.
            if (System.getProperty("password") != null) {
                DragonflySdkUtils.defaultLogger.info(APP_NAME + ": Config: SITE_PASSWORD init from system properties: ******");
                properties.put("SITE_PASSWORD", DragonflySdkUtils.encrypt(System.getProperty("password")));
            } else {
                // With no password property the key is still written, as the encryption of an
                // empty string, so SITE_PASSWORD is always present once this block runs.
                properties.put("SITE_PASSWORD", DragonflySdkUtils.encrypt(""));
            }

            // Only the no-file path in loadConfig passes true. The check decrypts the value that
            // was just encrypted, so it sees the plain password.
            if (authenticate) {
                String authenticateError = DragonflySdkUtils.authenticate(properties.getProperty("SITE_ID"),
                        properties.getProperty("SITE_USERNAME"), DragonflySdkUtils.decrypt(properties.getProperty("SITE_PASSWORD")));
                
                if (authenticateError != null) {
                    DragonflySdkUtils.defaultLogger.error(APP_NAME + ": Error while attempting to validate credentials: " + authenticateError);
                    // The exit comes before the save block below, so credentials that fail the
                    // check are never written to disk.
                    System.exit(-1);
                }
            }
        }
        
        if (System.getProperty("logLevel") != null) {
            DragonflySdkUtils.defaultLogger.info(APP_NAME + ": Config: LOG_LEVEL init from system properties: " + System.getProperty("logLevel"));
            properties.put("LOG_LEVEL", System.getProperty("logLevel"));
        }

        if (System.getProperty("webServerPort") != null) {
            DragonflySdkUtils.defaultLogger.info(APP_NAME + ": Config: WEBSERVER_PORT init from system properties: " + System.getProperty("webServerPort"));
            properties.put("WEBSERVER_PORT", System.getProperty("webServerPort"));
        }

        if (System.getProperty("drivingMode") != null) {
            String argFlag = System.getProperty("drivingMode");
            DragonflySdkUtils.defaultLogger.info(APP_NAME + ": Config: DRIVING_MODE init from system properties: " + argFlag);
            properties.put("DRIVING_MODE", argFlag);
        }

        if (System.getProperty("start") != null) {
            String argFlag = System.getProperty("start");
            DragonflySdkUtils.defaultLogger.info(APP_NAME + ": Config: START_POSITIONING_ONINIT init from system properties: " + argFlag);
            // The key is spelled START_POSITIONING_ONINIT, not like the field name, to match the
            // key loadConfig looks up; UPDATE_DEFAULT_MAP_ONCHANGE and RESET_MAP_ONLOST_THRESHOLD
            // follow the same pattern.
            properties.put("START_POSITIONING_ONINIT", argFlag);
        }

        if (System.getProperty("defaultMap") != null) {
            String defaultMap = System.getProperty("defaultMap");
            DragonflySdkUtils.defaultLogger.info(APP_NAME + ": Config: DEFAULT_MAP init from system properties: " + defaultMap);
            properties.put("DEFAULT_MAP", defaultMap);
        }

        if (System.getProperty("updateDefaultMap") != null) {
            String updateDefaultMap = System.getProperty("updateDefaultMap");
            DragonflySdkUtils.defaultLogger.info(APP_NAME + ": Config: UPDATE_DEFAULT_MAP_ONCHANGE init from system properties: " + updateDefaultMap);
            properties.put("UPDATE_DEFAULT_MAP_ONCHANGE", updateDefaultMap);
        }
        if (System.getProperty("resetMapThreshold") != null) {
            String resetMapThreshold = System.getProperty("resetMapThreshold");
            DragonflySdkUtils.defaultLogger.info(APP_NAME + ": Config: RESET_MAP_ONLOST_THRESHOLD init from system properties: " + resetMapThreshold);
            properties.put("RESET_MAP_ONLOST_THRESHOLD", resetMapThreshold);
        }
        // Stored unparsed; loadConfig passes it to applyCamFov for range clamping.
        String camFov = System.getProperty("camFov");
        if (camFov != null) {
            DragonflySdkUtils.defaultLogger.info(APP_NAME + ": Config: CAM_FOV init from system properties: " + camFov);
            properties.put("CAM_FOV", camFov);
        }
        String calibrationFile = System.getProperty("calibrationFile");
        if (calibrationFile != null) {
            DragonflySdkUtils.defaultLogger.info(APP_NAME + ": Config: CAM_CALIBRATION_FILE init from system properties: " + calibrationFile);
            properties.put("CAM_CALIBRATION_FILE", calibrationFile);
        }

        try {
            // Keep any commented entries from the original file for the next save instance
            Enumeration<String> propertiesComments = properties.readCommentedSettings();
            
            // mkdir creates only the last directory level, so ./data must already exist; otherwise
            // the open below throws, and the failure is only logged.
            if (!new File("./data/config").exists()) {
                new File("./data/config")
                .mkdir();
            }
            FileOutputStream os = new FileOutputStream(PROPERTIES_FILE);
            properties.store(os, "Dragonfly2 configuration file");
            os.close();
            // Hands the commented entries that were read before the store back to SortedProperties
            // after the file has been written.
            properties.appendCommentedSettings(propertiesComments);
        } catch (Exception e) {
            // A failed save does not stop loading; the merged in-memory properties are still
            // applied by the caller.
            DragonflySdkUtils.defaultLogger.error(APP_NAME + ": Error while saving dragonfly2.properties: " + e.toString());
        }
    }

    /**
     * Returns the key's value parsed as an int if it lies within the bounds, otherwise def; a null
     * bound means no limit on that side. A missing key, non-numeric text or an out-of-range value
     * each log an error and give def. For example, with min 0, max 7 and def 7, "3" gives 3, "9"
     * gives 7 and "x" gives 7.
     */
    public static int parseBoundedInt(Properties properties, String key, Integer min, Integer max, Integer def) {
        // def must not be null: it is unboxed here, outside the try.
        int result = def;
        try {
            result = Integer.parseInt(properties.getProperty(key));
            // Both bounds are given, so the value must lie in [min, max], inclusive.
            if (min != null && max != null) {
                if (result < min || result > max) {
                    DragonflySdkUtils.defaultLogger.error(String.format(Locale.US, "Config: key '%s': invalid value '%s', using default %d", key, properties.getProperty(key), def));
                    result = def;
                }
            } else if (max == null) {
                if (result < min) {
                    DragonflySdkUtils.defaultLogger.error(String.format(Locale.US, "Config: key '%s': invalid value '%s', using default %d", key, properties.getProperty(key), def));
                    result = def;
                }
            } else if (min == null && result > max) {
                DragonflySdkUtils.defaultLogger.error(String.format(Locale.US, "Config: key '%s': invalid value '%s', using default %d", key, properties.getProperty(key), def));
                result = def;
            }
        } catch (Exception e) {
            result = def;
            DragonflySdkUtils.defaultLogger.error(String.format(Locale.US, "Config: key '%s': invalid value '%s', using default %d", key, properties.getProperty(key), def));
        }
        
        return result;
    }
    
    /**
     * Returns 0 when the file loaded and both mandatory keys were present, and -1 when SITE_ID or
     * SITE_USERNAME is missing. Returns 1 when there is no file but credentials came from system
     * properties; in that case a new file is written and only the credentials, port and log level
     * are applied. Returns -2 when there is no file and no credentials, or on any other read
     * error.
     */
    public static int loadConfig () {
        // Collects every mandatory-key problem so that all of them are reported in one log line.
        ArrayList<String> errors = new ArrayList<>();

        try {
            SortedProperties properties = new SortedProperties();
            // try-with-resources closes the stream. A missing file throws FileNotFoundException,
            // which is handled by the dedicated catch below.
            try (FileInputStream in = new FileInputStream(PROPERTIES_FILE)) {
                properties.load(in);
            }

            // authenticate is false here, so command-line credentials given alongside an existing
            // file are written into it without a server check.
            applySystemProperties(properties, false);

            if (properties.containsKey("SITE_ID")) {
                SITE_ID = properties.getProperty("SITE_ID");
            } else {
                errors.add("Missing mandatory SITE_ID in " + PROPERTIES_FILE);
            }

            if (properties.containsKey("SITE_USERNAME")) {
                SITE_USERNAME = properties.getProperty("SITE_USERNAME");
            } else {
                errors.add("Missing mandatory SITE_USERNAME in " + PROPERTIES_FILE);
            }

            // Optional. When absent, SITE_PASSWORD keeps whatever it held before, either its
            // initializer or the value from an earlier load, because the fields are static.
            if (properties.containsKey("SITE_PASSWORD")) {
                SITE_PASSWORD = DragonflySdkUtils.decrypt(properties.getProperty("SITE_PASSWORD"));
            }

            if (properties.containsKey("WEBSERVER_PORT")) {
                WEBSERVER_PORT = parseBoundedInt(properties, "WEBSERVER_PORT", 0, null, 5000);
            }

            if (properties.containsKey("DRIVING_MODE")) {
                // Only the text "true", in any case, gives true; any other value, such as "yes" or
                // "1", gives false. The other boolean keys below work the same way.
                DRIVING_MODE = "true".equalsIgnoreCase(properties.getProperty("DRIVING_MODE"));
            }

            if (properties.containsKey("START_POSITIONING_ONINIT")) {
                START_POSITIONING_ON_INIT = "true".equalsIgnoreCase(properties.getProperty("START_POSITIONING_ONINIT"));
            }

            if (properties.containsKey("DEFAULT_MAP")) {
                DEFAULT_MAP = properties.getProperty("DEFAULT_MAP");
            }

            if (properties.containsKey("UPDATE_DEFAULT_MAP_ONCHANGE")) {
                UPDATE_DEFAULT_MAP_ON_CHANGE = "true".equalsIgnoreCase(properties.getProperty("UPDATE_DEFAULT_MAP_ONCHANGE"));
            }

            if (properties.containsKey("RESET_MAP_ONLOST_THRESHOLD")) {
                // An invalid value gives 86400 here, even though the field itself starts at 0.
                RESET_MAP_ON_LOST_THRESHOLD = parseBoundedInt(properties, "RESET_MAP_ONLOST_THRESHOLD", 0, null, 86400);
            }

            if (properties.containsKey("LOG_LEVEL")) {
                // The number indexes LOG_LEVELS, so "4" gives Level.INFO. The bounds 0 to 7 match
                // the list's eight entries, so get never goes out of range; for example, "9" falls
                // back to 7, which is ALL.
                LOG_LEVEL = LOG_LEVELS.get(parseBoundedInt(properties, "LOG_LEVEL", 0, 7, 7));
            }

            if (properties.containsKey("JMX_REMOTE_MONITORING_ENABLED")) {
                JMX_REMOTE_MONITORING_ENABLED = "true".equalsIgnoreCase(properties.getProperty("JMX_REMOTE_MONITORING_ENABLED"));
            }

            if (properties.containsKey("JMX_RMI_REGISTRY_PORT")) {
                JMX_RMI_REGISTRY_PORT = parseBoundedInt(properties, "JMX_RMI_REGISTRY_PORT", 0, null, 33985);
            }

            if (properties.containsKey("JMX_RMI_SERVER_PORT")) {
                JMX_RMI_SERVER_PORT = parseBoundedInt(properties, "JMX_RMI_SERVER_PORT", 0, null, 33986);
            }

            if (properties.containsKey("CAM_IMAGE_WIDTH")) {
                CAM_IMAGE_WIDTH = parseBoundedInt(properties, "CAM_IMAGE_WIDTH", 0, null, 640);
            }

            if (properties.containsKey("CAM_IMAGE_HEIGHT")) {
                CAM_IMAGE_HEIGHT = parseBoundedInt(properties, "CAM_IMAGE_HEIGHT", 0, null, 480);
            }
            
            if (properties.containsKey("CAM_PREVIEW_OPTION")) {
                // Both bounds apply, so only 0 or 1 is accepted, with 1 as the fallback.
                CAM_PREVIEW_OPTION = parseBoundedInt(properties, "CAM_PREVIEW_OPTION", 0, 1, 1);
            }
            
            if (properties.containsKey("AUDIBLE_STATUS_ENABLED")) {
                AUDIBLE_STATUS_ENABLED = "true".equalsIgnoreCase(properties.getProperty("AUDIBLE_STATUS_ENABLED"));
            }

            if (properties.containsKey("WEBSERVER_SSL_SUPPORTED")) {
                WEBSERVER_SSL_SUPPORTED = "true".equalsIgnoreCase(properties.getProperty("WEBSERVER_SSL_SUPPORTED"));
            }

            if (properties.containsKey("WEBSERVER_AUTHENTICATION_REQUIRED")) {
                WEBSERVER_AUTHENTICATION_REQUIRED = "true".equalsIgnoreCase(properties.getProperty("WEBSERVER_AUTHENTICATION_REQUIRED"));
            }

            if (properties.containsKey("WEBSERVER_KEYSTORE_PASSWORD")) {
                // Stored encrypted in the file and decrypted here.
                WEBSERVER_KEYSTORE_PASSWORD = DragonflySdkUtils.decrypt(properties.getProperty("WEBSERVER_KEYSTORE_PASSWORD"));
            }

            if (properties.containsKey("WEBSERVER_KEYSTORE_FILE")) {
                WEBSERVER_KEYSTORE_FILE = properties.getProperty("WEBSERVER_KEYSTORE_FILE");
            }

            if (properties.containsKey("WEBSERVER_WEBSOCKETS_ENABLED")) {
                WEBSERVER_WEBSOCKETS_ENABLED = "true".equalsIgnoreCase(properties.getProperty("WEBSERVER_WEBSOCKETS_ENABLED"));
            }

            if (properties.containsKey("CAM_SOURCE")) {
                CAM_SOURCE = properties.getProperty("CAM_SOURCE");
            }

            if (properties.containsKey("MAP_FUSION_ENABLED")) {
                MAP_FUSION_ENABLED = "true".equalsIgnoreCase(properties.getProperty("MAP_FUSION_ENABLED"));
            }

            if (properties.containsKey("CAM_MODE")) {
                CAM_MODE = properties.getProperty("CAM_MODE");

                // A valid value keeps its original casing, so "Stereo" stays "Stereo"; only
                // invalid values are replaced with lower-case "mono".
                if (!CAM_MODE.equalsIgnoreCase("mono") && !CAM_MODE.equalsIgnoreCase("stereo") && !CAM_MODE.equalsIgnoreCase("rgb-d")) {
                    DragonflySdkUtils.defaultLogger.error(String.format(Locale.US, "Config: key '%s': invalid value '%s', clamped to %s", "CAM_MODE", properties.getProperty("CAM_MODE"), "mono"));
                    CAM_MODE = "mono";
                }
            }

            // This return happens after the keys above have been applied, so those fields keep
            // their new values even on -1, while the keys below are not read at all.
            if (errors.size() > 0) {
                DragonflySdkUtils.defaultLogger.error(APP_NAME + ": Mandatory elements missing: " + errors);
                return -1;
            }
            
            if (properties.containsKey("MAP_CALIBRATION_METHOD")) {
                // parseBoundedInt accepts any non-negative number, and the check below narrows it
                // to 0 or 3. For example, "2" becomes 3 with an error logged, and "-1" becomes 3
                // through parseBoundedInt's default.
                MAP_CALIBRATION_METHOD = parseBoundedInt(properties, "MAP_CALIBRATION_METHOD", 0, null, 3);
                
                if (MAP_CALIBRATION_METHOD != 0 && MAP_CALIBRATION_METHOD != 3) {
                    DragonflySdkUtils.defaultLogger.error(String.format(Locale.US, "Config: key '%s': invalid value '%s', clamped to %d", "MAP_CALIBRATION_METHOD", properties.getProperty("MAP_CALIBRATION_METHOD"), 3));
                    MAP_CALIBRATION_METHOD = 3;
                }
            }

            if (properties.containsKey("CAM_CALIBRATION_FILE")) {
                CAM_CALIBRATION_FILE = properties.getProperty("CAM_CALIBRATION_FILE");
            }
            
            if (properties.containsKey("POSITION_UPLOAD_INTERVAL")) {
                POSITION_UPLOAD_INTERVAL = parseBoundedInt(properties, "POSITION_UPLOAD_INTERVAL", 0, null, 1000);
                // For example, "500" becomes 1000 and "0" stays 0; "-5" is rejected by
                // parseBoundedInt and also becomes 1000.
                if (POSITION_UPLOAD_INTERVAL > 0 && POSITION_UPLOAD_INTERVAL < 1000) {
                    DragonflySdkUtils.defaultLogger.error(String.format(Locale.US, "Config: key '%s': invalid value '%s', clamped to %d", "POSITION_UPLOAD_INTERVAL",
                            properties.getProperty("POSITION_UPLOAD_INTERVAL"), 1000));
                    POSITION_UPLOAD_INTERVAL = 1000;
                }
            }
            

            if (properties.containsKey("POSITION_UPLOAD_STORE")) {
                POSITION_UPLOAD_STORE = "true".equalsIgnoreCase(properties.getProperty("POSITION_UPLOAD_STORE"));
            }
            
            if (properties.containsKey("POSITION_LOG_ENABLED")) {
                POSITION_LOG_ENABLED = "true".equalsIgnoreCase(properties.getProperty("POSITION_LOG_ENABLED"));
            }
            
            if (properties.containsKey("VIDEO_RECORDING_ENABLED")) {
                VIDEO_RECORDING_ENABLED = "true".equalsIgnoreCase(properties.getProperty("VIDEO_RECORDING_ENABLED"));
            }
            
            // Also applies a URL saved in the file by an earlier run that used -DvpsServerUrl.
            if (properties.containsKey("VPS_SERVER_URL")) {
                DragonflySdkUtils.defaultLogger.info("Config: " + "VPS_SERVER_URL override, default: '"+
                        com.pellenor.dragonfly2.sdk.ApiEndpoints.getBaseUrl() + "', override: '"
                        + properties.getProperty("VPS_SERVER_URL") + "'");
                com.pellenor.dragonfly2.sdk.ApiEndpoints.setBaseUrl(properties.getProperty("VPS_SERVER_URL"));
            }

            // Routed through applyCamFov so the stored text is clamped to 0 to 180.
            if (properties.containsKey("CAM_FOV"))
                applyCamFov(properties.getProperty("CAM_FOV"));
            
            if(properties.containsKey("PATH_TO_CHROMIUM"))
                PATH_TO_CHROMIUM = properties.getProperty("PATH_TO_CHROMIUM");
                
            if(properties.containsKey("PATH_TO_DEPTH_PREDICTION_FW"))
            	PATH_TO_DEPTH_PREDICTION_FW = properties.getProperty("PATH_TO_DEPTH_PREDICTION_FW");
            
            if(properties.containsKey("DEPTH_PREDICTION_MODEL"))
            	DEPTH_PREDICTION_MODEL = properties.getProperty("DEPTH_PREDICTION_MODEL");
            
            // The field starts true, so it turns false only when the key is present and not
            // "true".
            if(properties.containsKey("MAP_SYNC_ENABLED"))
            	MAP_SYNC_ENABLED = "true".equalsIgnoreCase(properties.getProperty("MAP_SYNC_ENABLED"));
            
        } catch (FileNotFoundException e) {
            // Same condition as the credentials block in applySystemProperties, so that block
            // always runs on this path, with the server check turned on.
            if (System.getProperty("siteId") != null && (System.getProperty("userName") != null || System.getProperty("login") != null)) {
                SortedProperties properties = new SortedProperties();
                // Starts from an empty set, so the file written here holds only the entries that
                // came from system properties.
                applySystemProperties(properties, true);

                SITE_ID = properties.getProperty("SITE_ID");
                SITE_USERNAME = properties.getProperty("SITE_USERNAME");
                // SITE_PASSWORD is always present at this point, because applySystemProperties
                // stores an encrypted value even when no password was given.
                SITE_PASSWORD = DragonflySdkUtils.decrypt(properties.getProperty("SITE_PASSWORD"));

                if (properties.containsKey("WEBSERVER_PORT")) {
                    WEBSERVER_PORT = parseBoundedInt(properties, "WEBSERVER_PORT", 0, null, 5000);
                }

                if (properties.containsKey("LOG_LEVEL")) {
                    LOG_LEVEL = LOG_LEVELS.get(parseBoundedInt(properties, "LOG_LEVEL", 0, 7, 7));
                }
                // Distinguished from 0 so that the caller can tell a first run that was configured
                // from the command line.
                return 1;
            } else {
                DragonflySdkUtils.defaultLogger.warn(APP_NAME + ": No dragonfly2.properties and no command line credentials found. Launching dialog...");
                // The dialog checks the credentials against this server.
                com.pellenor.dragonfly2.sdk.ApiEndpoints.setBaseUrl(System.getProperty("vpsServerUrl"));

                return -2;
            }
        } catch (Exception e) {
            DragonflySdkUtils.defaultLogger.error(APP_NAME + ": Error while reading dragonfly2.properties: " + e.toString());
            return -2;
        }

        // Reached only when the file loaded and both mandatory keys were present.
        return 0;
    }
    
    /**
     * Merges the request into the current file, rewrites the file and reloads it. Returns true
     * only if the write succeeded and loadConfig returned 0. loadConfig applies system properties
     * again and saves, so a key that is also set with -D ends up with the command-line value
     * rather than the requested one.
     */
    public static boolean saveConfig(ConfigRequestResponse configRequestResponse) {
        SortedProperties properties = new SortedProperties();
        Enumeration<String> propertiesComments;

        // Load existing properties
        try {
            // A missing file is tolerated: its catch is empty, so the merge starts from an empty
            // set.
            FileInputStream io = new FileInputStream(PROPERTIES_FILE);
            properties.load(io);
            io.close();
        } catch (FileNotFoundException e) {
        } catch (Exception e) {
            // A file that is there but cannot be read is not overwritten with the request alone.
            DragonflySdkUtils.defaultLogger.error(APP_NAME + ": Error while reading dragonfly2.properties: " + e.toString());
            return false;
        }

        // Keep any commented entries from the original file for the next save instance
        propertiesComments = properties.readCommentedSettings();
        
        // Set new/changed values
        for(Field field: configRequestResponse.getClass().getDeclaredFields()) {
            // Only the request class's own declared fields are read, not inherited ones. A field
            // whose read throws is skipped after its stack trace is printed.
            try {
                Object obj = field.get(configRequestResponse);
                // Each key is the field name in upper case. A field the request does not give
                // (null) keeps the value the file holds.
                if (obj != null)
                    properties.put(field.getName().toUpperCase(), obj.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        try {
            // As in applySystemProperties, only the last directory level is created.
            if (!new File("./data/config")
                    .exists()) {
                new File("./data/config")
                        .mkdir();
            }
            FileOutputStream os = new FileOutputStream(PROPERTIES_FILE);
            properties.store(os, "Dragonfly2 configuration file");
            os.close();
        } catch (Exception e) {
            DragonflySdkUtils.defaultLogger.error(APP_NAME + ": Error while attempting to store configuration: "
                    + DragonflySdkUtils.stackTraceToString(e));
            return false;
        }

        // Called after the file is closed, matching the order used in applySystemProperties.
        properties.appendCommentedSettings(propertiesComments);
        
        // Reloading copies the just-saved values into the static fields, so the app sees them
        // without a restart.
        return loadConfig() == 0;
    }
    
    /**
     * Builds a ConfigRequestResponse from the file. Each declared field whose upper-cased name is
     * a key gets that value, parsed according to the field's boxed type. Fields with no matching
     * key, or of any other type, keep what the constructor set. Returns null if the file cannot be
     * read or if any value fails to parse.
     */
    public static ConfigRequestResponse readConfigResponse() {
        Properties properties = new Properties();
        // Load existing properties
        try {
            FileInputStream io = new FileInputStream(PROPERTIES_FILE);
            properties.load(io);
            io.close();
        } catch (Exception e) {
            DragonflySdkUtils.defaultLogger.error("Cannot read configuration file");
            return null;
        }
        
        ConfigRequestResponse configRequestResponse = new ConfigRequestResponse(); // Default props values
        for(Field field: configRequestResponse.getClass().getDeclaredFields()) {
            String name = field.getName().toUpperCase();
            try{
                if (properties.keySet().contains(name)) {
                    // Only the boxed types are matched: a field declared as a primitive such as
                    // int or boolean fits none of these branches and is left unchanged.
                    if (field.getType() == Boolean.class) {
                        // Boolean.parseBoolean gives true only for "true" in any case, the same
                        // rule loadConfig uses.
                        field.set(configRequestResponse, Boolean.parseBoolean(properties.get(name).toString()));
                    } else if (field.getType() == Integer.class) {
                        field.set(configRequestResponse, Integer.parseInt(properties.get(name).toString()));
                    } else if (field.getType() == Float.class) {
                        field.set(configRequestResponse, Float.parseFloat(properties.get(name).toString()));
                    } else if (field.getType() == Double.class) {
                        field.set(configRequestResponse, Double.parseDouble(properties.get(name).toString()));
                    } else if (field.getType() == String.class) {
                        // Strings are copied exactly as stored, with no decrypt step.
                        field.set(configRequestResponse, properties.get(name).toString());
                    }
                    
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A single bad value, such as "abc" for an Integer field, makes the whole result
                // null.
                return null;
            }
        }
        
        return configRequestResponse;
    }
    
}
