/*
 * Static helpers shared across the SDK: hex and Blowfish conversion of strings, file and directory
 * handling, JSON-schema validation of request payloads, a blocking credential check, media
 * pipeline prefix stripping, and runtime setup of two log4j loggers. initDefaultLogger and
 * initPositionLogger build rolling file appenders in code and register them in the current logger
 * context. initPositionLogger must run after initDefaultLogger, because it reads and restores the
 * default logger's level. logPosition writes one CSV row per call through positionLogger and does
 * nothing until that logger exists. encrypt and decrypt pass cipher text through bytesToHex and
 * hexToBytes, so it is stored as uppercase hex.
 */
package com.pellenor.dragonfly2.sdk;

import com.pellenor.dragonfly2.sdk.responses.ErrorResponse;
import com.fasterxml.jackson.databind.JsonNode;
import com.github.fge.jackson.JsonLoader;
import com.github.fge.jsonschema.core.exceptions.ProcessingException;
import com.github.fge.jsonschema.core.report.ListProcessingReport;
import com.github.fge.jsonschema.main.JsonSchemaFactory;
import com.github.fge.jsonschema.main.JsonValidator;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Key;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.rolling.CompositeTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.OnStartupTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.TimeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.config.AppenderRef;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.layout.PatternLayout;

import spark.Response;

/**
 * Miscellaneous utilities
 */
public class DragonflySdkUtils {

    public static String version = "2.4.0.21";
    /**
     * Stays null until initDefaultLogger runs; other classes such as VocabularyChecker and
     * WebRtcLauncher log through it directly, so it must be initialised before their first log
     * call.
     */
    public static Logger defaultLogger = null;
    /**
     * Stays null until initPositionLogger runs; logPosition checks for null and silently skips the
     * row while it is unset.
     */
    public static Logger positionLogger = null;

    /**
     * Uppercase digit table for bytesToHex; each 4-bit nibble, 0 to 15, indexes one entry.
     */
    private static final byte[] hexDigits = {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
    };

    /**
     * Its bytes, in the platform default charset, form the Blowfish key for both encrypt and
     * decrypt, so changing it leaves earlier encrypted values undecryptable.
     */
    private static  String cipherKey = "CIPHER_KEY_PLACEHOLDER";

    /**
     * Indexed by the state argument of logPosition, so state must be 0 to 5; for example, 3 is
     * written as NAVIGATION in the last CSV column.
     */
    private static String[] stateNames= {
            "NOT_READY",
            "IDLE",
            "MAP_INIT",
            "NAVIGATION",
            "LOST",
            "MAPPING"
    };

    /**
     * @return true if string is null or empty
     */
    public static boolean isNullOrEmpty(String str){
        if (str==null || str.isEmpty()) return true;
        return false;
    }

    /**
     * @return current time in seconds
     */
    public static Long currentTimeSeconds(){
        // Integer division truncates toward zero, so 1999 ms gives 1 second.
        return System.currentTimeMillis()/1000;
    }

    /**
     * @return stack trace as a string
     */
    public static String stackTraceToString(Throwable t){
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw, true);
        t.printStackTrace(pw);
        pw.flush();
        sw.flush();
        return sw.toString();
    }

    /**
     * Logs a position to the position log
     */
    public static void logPosition(String siteId, Integer levelId, Double latitude , Double longitude , Double altitude ,
                            Double pitch, Double yaw, Double roll, Double[][] matrix3x3, Double x, Double y , Double z,
                            Integer state, Long timestamp_sec) {
        // Columns follow the header set in initPositionLogger: six decimals for the geo position,
        // the angles and the nine matrix cells, and two for x, y and z, with Locale.US fixing the
        // decimal point.
        if (positionLogger != null) {
            Double r00 = null;
            Double r01 = null;
            Double r02 = null;
            Double r10 = null;
            Double r11 = null;
            Double r12 = null;
            Double r20 = null;
            Double r21 = null;
            Double r22 = null;
            // A null matrix leaves all nine cells null, and the formatting below turns them into
            // empty columns rather than skipping the row.
            if (matrix3x3 != null) {
                r00 = matrix3x3[0][0];
                r01 = matrix3x3[0][1];
                r02 = matrix3x3[0][2];
                r10 = matrix3x3[1][0];
                r11 = matrix3x3[1][1];
                r12 = matrix3x3[1][2];
                r20 = matrix3x3[2][0];
                r21 = matrix3x3[2][1];
                r22 = matrix3x3[2][2];
            }

            // Null values are formatted as "null" ("nu" where a precision of 2 truncates it), so those
            // fields are emptied; other text, such as a site id with "nu" in it, stays.
            positionLogger.info(String.format(Locale.US, "%d,%s,%d,%.6f,%.6f,%.6f,%.6f,%.6f,%.6f,%.6f,%.6f,%.6f,%.6f,%.6f,%.6f,%.6f,%.6f,%.6f,%.2f,%.2f,%.2f,%s"
                    , timestamp_sec, siteId, levelId, latitude, longitude, altitude, pitch, yaw, roll, r00, r01, r02, r10, r11, r12, r20, r21, r22, x, y, z, stateNames[state]
            ).replaceAll("(?<=^|,)(null|nu)(?=,|$)", ""));
        }
    }

    /**
     * Reads two characters per byte, high nibble first, so "1F" gives 0x1F; an input of odd length
     * throws StringIndexOutOfBoundsException when it reads the last character's partner.
     */
    public static byte[] hexToBytes(String string) {
        int stringLength = string.length();
        byte[] data = new byte[stringLength / 2];
        for (int i = 0; i < stringLength; i += 2) {
            data[i / 2] = (byte) ((Character.digit(string.charAt(i), 16) << 4)
                    + Character.digit(string.charAt(i+1), 16));
        }
        return data;
    }

    public static String bytesToHex(byte[] raw){
        if ( raw == null ) {
            return "";
        }
        final StringBuffer hex = new StringBuffer();
        for ( int i=0; i<raw.length; i++ ) {
            // Masking with 0xF0 before the shift keeps a negative byte from sign-extending: -1
            // (0xFF) gives index 15 twice, so the output is "FF".
            hex.append((char)(hexDigits[(raw[i] & 0xF0) >> 4])).append((char)hexDigits[raw[i] & 0x0F]);
        }

        return hex.toString();
    }

    /**
     * Turns the asynchronous ApiClient.authenticate into a blocking call. A one-element array and
     * a latch are shared with CredentialCheckCallback, which writes an error text into slot 0 only
     * when the response status is "error" and then counts the latch down. The method returns null
     * when no error was recorded, otherwise that message.
     */
    public static String authenticate(String siteId, String username, String password){
        SdkState state = new SdkState();
        CountDownLatch syncLock = new CountDownLatch(1);
        final Object[] response = {null}   ;

        try {
            ApiClient auth = new ApiClient(state);
            auth.authenticate(username, password, siteId, new CredentialCheckCallback(response, syncLock));

            // Waits, with no timeout, until onResponse counts the latch down.
            syncLock.await();
        }catch (Exception e) {
            // Any exception, including an interrupted wait, is reported in the same message shape
            // the callback uses.
            response[0] = "Authentication error. "+e.getMessage()+".";
        }

        return response[0]!=null ? response[0].toString():null;
    }

    /**
     * The bare algorithm name leaves the mode and padding to the provider's defaults. The input's
     * bytes are taken in the platform charset and the cipher text is returned as uppercase hex, so
     * decrypt(encrypt(s)) gives s back.
     */
    public static String encrypt(String value) {
        try {
            byte[] keyBytes = cipherKey.getBytes();
            Key key = new SecretKeySpec(keyBytes, "Blowfish");
            Cipher sunJce = Cipher.getInstance("Blowfish");
            sunJce.init(Cipher.ENCRYPT_MODE, key);
            return DragonflySdkUtils.bytesToHex(sunJce.doFinal(value.getBytes()));
        } catch (Exception e) {
        }
        return value;
    }

    /**
     * Returns bare file names, not paths, of regular .json files directly inside ./data/config,
     * which is resolved against the working directory. The names are sorted; a missing folder
     * makes listFiles return null and gives an empty list.
     */
    public static ArrayList<String> listConfigFiles(){
        ArrayList<String> files = new ArrayList<>();
        try{
            File folder = new File("./data/config");
            File[] listOfFiles = folder.listFiles();
            if (listOfFiles != null){
                for (File file : listOfFiles) {
                    if (file.isFile() && file.getName().endsWith(".json")) {
                        files.add(file.getName());
                    }
                }
            }
            Collections.sort(files);
        }catch (Exception e) { }
        return files;
    }

    /**
     * Reverses encrypt: hex to bytes, then Blowfish decryption with the same key, then decoding in
     * the platform charset.
     */
    public static String decrypt(String value) {
        try {
            byte[] keyBytes = cipherKey.getBytes();
            Key key = new SecretKeySpec(keyBytes, "Blowfish");
            Cipher sunJce = Cipher.getInstance("Blowfish");
            sunJce.init(Cipher.DECRYPT_MODE, key);
            byte[] encrypted = DragonflySdkUtils.hexToBytes(value);
            return new String(sunJce.doFinal(encrypted));
        } catch (Exception e) {
        }
        return value;
    } 

    /**
     * API Request payload validation against the schema /validators/&lt;filename&gt;.json.
     * Returns null if the payload is valid (or empty and ignored), otherwise an ErrorResponse.
     * 
     * @param response
     * @param payload
     */
    public static ErrorResponse validateJson(Response response, String payload, String filename, boolean ignoreEmptyPayload){

        // The schema comes from the classpath resource /validators/<filename>.json; for example,
        // filename "login" loads /validators/login.json.
        JsonValidator validator = JsonSchemaFactory.byDefault().getValidator();

        try {
            JsonNode schemaNode = JsonLoader.fromResource("/validators/"+filename+".json");
            JsonNode jsonPayload = JsonLoader.fromString(payload);
            // The schema is loaded before this check, so a missing schema still yields an
            // ErrorResponse for an empty payload. size() counts an object's fields or an array's
            // elements, so {} and [] count as empty, and so does a scalar.
            if (ignoreEmptyPayload && jsonPayload.size()==0) return null;
            try {
                ListProcessingReport report = (ListProcessingReport) validator.validate(schemaNode,jsonPayload);
                if (report.isSuccess()) {
                    return null;
                } else {
                    ErrorResponse err = new ErrorResponse(response);
                    // The report's text, holding all of its messages, becomes the single entry of
                    // the error response.
                    err.add(report.toString());
                    return err;
                }
            }catch (ProcessingException e) {
                return new ErrorResponse(response, "Exception while validating request payload. "+e.toString());
            }
        } catch (IOException e) {
            return new ErrorResponse(response, "Exception while validating request payload. "+e.toString());
        }
    }

    /**
     * The buffer is sized from the file length before the file is opened: a missing file gives
     * length 0, then the open throws and the method returns null. The bytes are decoded with the
     * platform default charset.
     */
    public static String readFile(String filename){
        File file = new File(filename);
        byte[] buff = new byte[(int)file.length()];
        try (BufferedInputStream f = new BufferedInputStream(new FileInputStream(file))) {
            f.read(buff, 0, buff.length);
        }catch (Exception e){
            return null;
        }
        return new String(buff);
    }

    /**
     * createDirectory makes only the last path element, so a missing parent returns false. An
     * existing directory returns true unchanged, and an existing regular file at the path makes
     * createDirectory throw, which returns false.
     */
    public static boolean makeDirectory(String filename){
        try {
            Path path = Paths.get(filename);
            if (!isPathOfType(filename, true)) {
                Files.createDirectory(path);
            }
        }catch (Exception e){
            return false;
        }
        return true;
    }

    /**
     * Ensures filePath exists as a directory, then creates or overwrites filePath/filename with
     * data; returns false if either step throws.
     */
    public static boolean writeFile(String filePath, String filename, byte[]data){
        try {
            if (!makeDirectory(filePath)) return false;
            try (FileOutputStream fos = new FileOutputStream(filePath+File.separator+ filename)) {
                fos.write(data);
                fos.flush();
            }
        }catch (Exception e)
        {
            return false;
        }
        return true;
    }

    /**
     * Deletes a file, ignoring any exception.
     */
    public static void deleteFile(String path){
        File f = new File(path);
        try {
            // File.delete reports failure by returning false rather than throwing, so a failed
            // delete is not visible to the caller.
            f.delete();
        }catch (Exception e){   }

    }

    /**
     * Checks for correct path type (file vs directory).
     * @return true if the path exists and is a directory when isDir is set, or not a directory otherwise
     */
    public static boolean isPathOfType(String path, boolean isDir){
        final File f = new File(path);
        // A path that does not exist returns false for either value of isDir.
        if (f.exists() && isDir==f.isDirectory()) return true;
        return false;
    } 

    /**
     * @return always true
     */
    public static boolean isAvailable(){
        return true;
    }

    public static String stripPipelinePrefix(String gstreamerPipeline) {
        if (isNullOrEmpty(gstreamerPipeline)) return gstreamerPipeline;

        String gstreamerKey = "ffmpeg:";
        int startIndex = gstreamerPipeline.toLowerCase().indexOf(gstreamerKey);

        if (startIndex != -1) {
            return gstreamerPipeline.substring(0, startIndex) + gstreamerPipeline.substring(startIndex + gstreamerKey.length()).trim();
        } else {
            gstreamerKey = "gstreamer:";
            startIndex = gstreamerPipeline.toLowerCase().indexOf(gstreamerKey);
            if (startIndex != -1) {
                return gstreamerPipeline.substring(0, startIndex) + gstreamerPipeline.substring(startIndex + gstreamerKey.length()).trim();
            } else {
                gstreamerKey = "webrtc:";
                startIndex = gstreamerPipeline.toLowerCase().indexOf(gstreamerKey);
                if (startIndex != -1) {
                    return gstreamerPipeline.substring(0, startIndex) + gstreamerPipeline.substring(startIndex + gstreamerKey.length()).trim();
                } else {
                    return null;
                }
            }
        }
    }

    /**
     * Must run after initDefaultLogger because it reads defaultLogger's level. Rows go to
     * data/logs/PositionLog.csv, the layout writes the CSV header at the start of each file, and
     * the shared trigger policy rolls the file daily and at startup.
     */
    public static void initPositionLogger() {
        if (positionLogger != null) {
            return;
        }

        LoggerContext ctx = (LoggerContext) LogManager.getContext();
        Configuration config = ctx.getConfiguration();
        String headerPosition = "timestamp,siteId,levelId,lat,lng,alt,pitch,yaw,roll,r00,r01,r02,r10,r11,r12,r20,r21,r22,x,y,z,state%n";
        PatternLayout layoutPosition = PatternLayout.newBuilder()
                .withHeader(headerPosition)
                .withPattern("%m%n")
                .build();

        CompositeTriggeringPolicy timepolicy = createTriggerPolicy();
        DefaultRolloverStrategy strategy = createRolloverStrategy(config);
        RollingFileAppender filePositionAppender = RollingFileAppender.newBuilder()
                .setName("filePositionAppender")
                .withFileName("data/logs/PositionLog.csv")
                .withAppend(true)
                .withBufferedIo(true)
                .setConfiguration(config)
                .withFilePattern("data/logs/PositionLog-%d{yyyy-MM-dd}.csv").setLayout(layoutPosition)
                .withCreateOnDemand(false)
                .withPolicy(timepolicy)
                .withStrategy(strategy)
                .build();
        filePositionAppender.start();
        // Adding a logger puts every logger back to its configured level: the default logger keeps the one it was set to.
        Level level = defaultLogger.getLevel();
        // INFO level on both the appender reference and the logger config, so position rows logged
        // at info pass.
        positionLogger = createLogger(ctx, config, new AbstractAppender[]{filePositionAppender}, "position", Level.INFO);
        defaultLogger.setLevel(level);
    }

    /**
     * The guard keeps the first logger on repeated calls. Everything at Level.ALL goes both to the
     * console and to data/logs/dragonfly2.log, with class name and line number in each line.
     */
    public static void initDefaultLogger() {
        if (defaultLogger != null) {
            return;
        }

        LoggerContext ctx = (LoggerContext) LogManager.getContext();
        Configuration config = ctx.getConfiguration();

        PatternLayout layout = PatternLayout.newBuilder()
                .withPattern("%d %C{1} %L %-5p [%t]: %m%n")
                .build();

        ConsoleAppender consoleAppender = ConsoleAppender.newBuilder()
                .setName("consoleAppender")
                .setLayout(layout)
                .build();
        consoleAppender.start();

        CompositeTriggeringPolicy timepolicy = createTriggerPolicy();
        DefaultRolloverStrategy strategy = createRolloverStrategy(config);
        RollingFileAppender fileAppender = RollingFileAppender.newBuilder()
                .setName("fileAppender")
                .withFileName("data/logs/dragonfly2.log")
                .withAppend(true)
                .withBufferedIo(true)
                .setConfiguration(config)
                .withFilePattern("data/logs/dragonfly2.%d{yyyy-MM-dd}.log")
                .setLayout(layout)
                .withCreateOnDemand(false)
                .withPolicy(timepolicy)
                .withStrategy(strategy)
                .build();
        fileAppender.start();
        defaultLogger = createLogger(ctx, config, new AbstractAppender[]{consoleAppender, fileAppender}, "default", Level.ALL);
    }

    /**
     * Registers a LoggerConfig named name with additivity false, so its events do not also reach
     * the root logger. The appenders are both referenced and attached directly. updateLoggers is
     * then called, so the logger returned by ctx.getLogger already uses the new config.
     */
    private static Logger createLogger(LoggerContext ctx, Configuration config, AbstractAppender[] appenders, String name, Level level) {

        final AppenderRef[] refs = new AppenderRef[appenders.length];
        for (int i = 0; i<appenders.length; i++) {
            refs[i] = AppenderRef.createAppenderRef(appenders[i].getName(), level, null);
        }
        final LoggerConfig loggerConfig = LoggerConfig.createLogger(false, level, name,
                "true", refs, null, config, null);
        for (AbstractAppender app : appenders) {
            loggerConfig.addAppender(app, null, null);
        }
        config.addLogger(name, loggerConfig);
        ctx.updateLoggers();

        return ctx.getLogger(name);
    }

    private static DefaultRolloverStrategy createRolloverStrategy(Configuration config) {
        // Keeps at most 20 rolled files, with a minimum index of 1 and compression level 0, and
        // builds the strategy against the same configuration as the appender.
        return DefaultRolloverStrategy.newBuilder()
                .withMax("20")
                .withMin("1")
                .withFileIndex("max")
                .withCompressionLevelStr("0")
                .withConfig(config)
                .build();
    }

    private static CompositeTriggeringPolicy createTriggerPolicy() {
        // Rolls when the date in the file pattern changes, with interval 1 on its smallest unit,
        // here a day, aligned to the boundary by modulate. It also rolls at startup when the
        // existing file holds at least 1 byte.
        return CompositeTriggeringPolicy
                .createPolicy(TimeBasedTriggeringPolicy.newBuilder().withInterval(1).withModulate(true).build(),
                        OnStartupTriggeringPolicy.createPolicy(1));
    }
}
