/*
 * An AlertDialog that carries one caller-supplied string in dlgFlag; NotesFrag keeps the note id
 * there.
 */
package com.pelronix.servicetime;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

public class MyCustomDialog extends AlertDialog {
	String dlgFlag;
	public MyCustomDialog(Context context, String flag) {
		super(context);
		this.dlgFlag = flag;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}
