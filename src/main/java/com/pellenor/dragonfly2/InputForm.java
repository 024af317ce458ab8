/*
 * A Swing panel with a two-column GridBagLayout: labels in column 0, inputs in column 1. Rows 0–2
 * hold two text fields and a password field, and row 3 holds a "Show Password" checkbox that
 * toggles the password echo. Each input is kept in a map under its label text, so callers read
 * values back by that text through getFieldText or getField.
 */
package com.pellenor.dragonfly2;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

class InputForm extends JPanel {

	private static final long serialVersionUID = 1L;
	private static final int mColumns = 20;
	private static final int mGap = 3;
	/**
	 * The right inset is 15 (3*5), which puts a wider gap between each label and its field.
	 */
	private static final Insets mLabelInsets = new Insets(mGap,mGap,mGap,(mGap*5));
	private static final Insets mTextFieldsInsets = new Insets(mGap,mGap,mGap,mGap);
	
	/**
	 * Keyed by label text. A repeated name replaces the earlier map entry, although both fields
	 * are still added to the panel.
	 */
	private Map<String, JTextField> mFieldMap = new HashMap<String, JTextField>();
	
	/**
	 * Both arrays need at least three entries, and later entries are ignored. Shorter arrays throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public InputForm(String[] fieldNames, String[] defaults) {
		setLayout(new GridBagLayout());

		String fieldName = fieldNames[0];
		JTextField textField = new JTextField(mColumns);
		mFieldMap.put(fieldName, textField);
		addLabel(fieldName, 0);
		addTextField(textField, 0);
		textField.setText(defaults[0]);

		fieldName = fieldNames[1];
		textField = new JTextField(mColumns);
		mFieldMap.put(fieldName, textField);
		addLabel(fieldName, 1);
		addTextField(textField, 1);
		textField.setText(defaults[1]);

		fieldName = fieldNames[2];
		// The password field is held as a JTextField, so getFieldText reads it through getText
		// like the others.
		textField = new JPasswordField(mColumns);
		mFieldMap.put(fieldName, textField);
		addLabel(fieldName, 2);
		addTextField(textField, 2);
		textField.setText(defaults[2]);

		final JPasswordField passwordField = (JPasswordField) textField;
		// The default echo character is saved so that unchecking the box can restore it.
		final char echoChar = passwordField.getEchoChar();

		final JCheckBox checkbox = new JCheckBox();
		checkbox.setText("Show Password");
		checkbox.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent itemEvent) {
				int state = itemEvent.getStateChange();

				if (state == ItemEvent.SELECTED) {
					// An echo character of 0 shows the password as plain text.
					passwordField.setEchoChar((char) 0);
				} else {
					passwordField.setEchoChar(echoChar);
				}
			}
		});

		// The checkbox sits in column 1 under the fields, with column 0 of row 3 left empty.
		addCheckboxField(checkbox, 3);
	}

	private void addTextField(JTextField textField, int y) {
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = 1;
		gridBagConstraints.gridheight = 1;

		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = y;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = mTextFieldsInsets;
		// Both columns get weight 1.0, so extra width is split between label and field columns.
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		add(textField, gridBagConstraints);
	}

	private void addCheckboxField(JCheckBox checkbox, int y) {
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = 1;
		gridBagConstraints.gridheight = 1;

		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = y;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = mTextFieldsInsets;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		add(checkbox, gridBagConstraints);
	}

	private void addLabel(String fieldNames, int y) {
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = 1;
		gridBagConstraints.gridheight = 1;

		gridBagConstraints.gridx = 0;

		gridBagConstraints.gridy = y;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.insets = mLabelInsets;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;

		add(new JLabel(fieldNames), gridBagConstraints);

	}
	
	public String getFieldText(String fieldName) {
		// An unknown name yields "" here, while getField returns null for the same name.
		String text = "";
		JTextField textField = mFieldMap.get(fieldName);
		if (textField != null) {
			text = textField.getText();
		}
		return text;
	}
	
	public JTextField getField(String fieldName) {
		return mFieldMap.get(fieldName);
	}

}
