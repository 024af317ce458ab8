/*
 * A JOptionPane that also holds the owning ConfigDialog and its InputForm, which ConfigDialog
 * passes both as the message and as the form.
 */
package com.pellenor.dragonfly2;

import javax.swing.JOptionPane;

class ConfigOptionPane extends JOptionPane {
    final InputForm form;
    final ConfigDialog owner;

    public ConfigOptionPane(ConfigDialog owner, Object message, int messageType, int optionType, InputForm form) {
        super(message, messageType, optionType);
        this.owner = owner;
        this.form = form;
    }
}
