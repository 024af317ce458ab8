/*
 * Asks for the site id, login and password in a modal option pane, showing it again until the
 * input validates or the user backs out, then writes the three values into the properties file.
 * Validation runs fixed local checks first and calls DragonflySdkUtils.authenticate only once
 * those pass, so only the first problem found is reported. Cancelling, closing the dialog, or a
 * validation failure while running as a service ends the process with status -1.
 */
package com.pellenor.dragonfly2;

import com.pellenor.dragonfly2.sdk.DragonflySdkUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.regex.Pattern;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

public class ConfigDialog {
    /**
     * The labels are also the keys for InputForm lookups: index 0 is the site id, 1 the login and
     * 2 the password, and both validation and saving depend on that order.
     */
    private String[] fieldNames = { "Site Id", "Login", "Password" };

    ConfigDialog(boolean runningAsService, String siteId, String login, String password) {
        String[] defaultValues = { siteId, login, password };
        InputForm form = new InputForm(fieldNames, defaultValues);

        while(true) {
            JOptionPane pane = new ConfigOptionPane(this, form, JOptionPane.PLAIN_MESSAGE,
                    JOptionPane.OK_CANCEL_OPTION, form);
            JDialog dialog = pane.createDialog("Mandatory configuration items");
            // createDialog returns a modal dialog, so setVisible blocks until the user closes it
            // and the pane's value has been set.
            dialog.setVisible(true);

            Object userInput = pane.getValue();
            // A null value means the window was closed without pressing a button; that and Cancel
            // both reach the exit in the else branch.
            if ((userInput != null) && ((Integer) userInput) == JOptionPane.OK_OPTION) {
                String message = validateFields(fieldNames, form);
                if(message != null) {
                    // In service mode the error is logged and the process exits, instead of
                    // showing a message and asking again.
                    if (runningAsService) {
                        DragonflySdkUtils.defaultLogger.error(DragonflyConfig.APP_NAME + ": Error while validating provided credentials locally: " + message);
                        System.exit(-1);
                    }
                    JOptionPane.showMessageDialog(null, message);
                } else {
                    // Existing settings are loaded first so that keys other than the three set
                    // below survive the rewrite; a missing or unreadable file just leaves the set
                    // empty.
                    SortedProperties settings = new SortedProperties();
                    try {
                        FileInputStream fileIn = new FileInputStream(DragonflyConfig.PROPERTIES_FILE);
                        settings.load(fileIn);
                        fileIn.close();
                    } catch (Exception ignored) {
                    }
                    // Captured before store rewrites the file, and handed back to
                    // appendCommentedSettings once the store is done.
                    Enumeration<String> keys = settings.readCommentedSettings();
                    settings.setProperty("SITE_USERNAME", form.getField(fieldNames[1]).getText());
                    // Only the password is stored encrypted; the site id and login are written as
                    // typed.
                    settings.setProperty("SITE_PASSWORD", DragonflySdkUtils.encrypt(form.getField(fieldNames[2]).getText()));
                    settings.setProperty("SITE_ID", form.getField(fieldNames[0]).getText());

                    FileOutputStream fileOut = null;
                    try {
                        // A failed write is logged, not shown to the user, and the loop still ends
                        // through the break below.
                        if (!new File("./data/config").exists())
                            new File("./data/config").mkdir();

                        fileOut = new FileOutputStream(DragonflyConfig.PROPERTIES_FILE);
                        settings.store(fileOut, "Dragonfly2 configuration file");
                        fileOut.close();
                    } catch (Exception exception) {
                        DragonflySdkUtils.defaultLogger.error(DragonflyConfig.APP_NAME + ": Error while attempting to initialize configuration: " + DragonflySdkUtils.stackTraceToString(exception));
                    }
                    settings.appendCommentedSettings(keys);

                    break;
                }
            } else {
                System.exit(-1);
            }
        }
    }

    private String validateFields(String[] fieldNames, InputForm form) {
        String validationMessage = null;
        String text = form.getFieldText(fieldNames[0]);
        if(!DragonflySdkUtils.isNullOrEmpty(text)) {
            // Requires at least four ASCII digits and nothing else: "1234" passes, while "123" and
            // "12a4" fail; the case flag has no effect on digits.
            Pattern pattern = Pattern.compile("^[0-9]*\\d{4,}$", Pattern.CASE_INSENSITIVE);
            if(!pattern.matcher(text).find()) {
                validationMessage = "Site Id must contain decimal digits only, at least four";
            } else {
                text = form.getFieldText(fieldNames[1]);
                if(!DragonflySdkUtils.isNullOrEmpty(text)) {
                    pattern = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE);
                    if (!pattern.matcher(text).find()) {
                        validationMessage = "Login must be a valid eMail address";
                    } else {
                        // The password gets no local check and is only tested here; a null result
                        // from authenticate means success and lets the caller save.
                        validationMessage = DragonflySdkUtils.authenticate(form.getFieldText(fieldNames[0]), form.getFieldText(fieldNames[1]), form.getFieldText(fieldNames[2]));
                    }
                } else {
                    validationMessage = "Login must not be empty";
                }
            }
        } else {
            validationMessage = "Site Id must not be empty";
        }

        return validationMessage;
    }
}
