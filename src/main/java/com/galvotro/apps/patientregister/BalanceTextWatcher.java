/*
 * Text watcher that recomputes a result view each time any watched field changes. The two public
 * constructors choose which add-screen or edit-screen views act as balance, amount paid, amount
 * due and result. The private constructor holds those four views, and every recomputation reads
 * all three inputs again.
 */
package com.galvotro.apps.patientregister;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import java.util.Locale;

/**
 * Keeps a screen's resulting balance at balance - copay (credit) + balance due (debit). A blank or
 * unreadable amount counts as 0.
 */
class BalanceTextWatcher implements TextWatcher {
	private final TextView balance;
	private final TextView paid;
	private final TextView due;
	private final TextView result;

	BalanceTextWatcher(CopyOfPatientAdd7400 add) {
		this(add.balanceField, add.copayField, add.balanceDueField, add.currentBalanceField);
	}

	BalanceTextWatcher(CopyOfPatientEdit7400 edit) {
		this(edit.balanceField, edit.creditField, edit.debitField, edit.totalBalanceView);
	}

	private BalanceTextWatcher(TextView balance, TextView paid, TextView due, TextView result) {
		this.balance = balance;
		this.paid = paid;
		this.due = due;
		this.result = result;
	}

	public void afterTextChanged(Editable s) {
		float total = amount(balance) - amount(paid) + amount(due);
		// %06.2f pads the value to six characters with leading zeros and two decimals, so 84.5
		// prints "084.50" and 0 prints "000.00"; Locale.US keeps the decimal point as a dot.
		result.setText(String.format(Locale.US, "%06.2f", total));
	}

	private static float amount(TextView field) {
		try {
			// Surrounding spaces are trimmed before parsing, so " 5 " reads as 5.
			return Float.parseFloat(field.getText().toString().trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
