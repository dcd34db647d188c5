/*
 * Shows a dialog with a contact name and number and call and cancel image buttons. create stores
 * the context and fills in both texts. Pressing call builds a tel: URI from the number shown,
 * starts an ACTION_CALL activity with the stored context and then cancels the dialog.
 */
package com.calnelor.magazine.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnelor.magazine.R;

public class TelDialog {
	
	private Dialog telDialog;
	private ImageView call;
	private ImageView cancel;
	/**
	 * Kept from create so the click listener can start the call activity later.
	 */
	private Context context;
	private TextView name;
	private TextView number;
	
	public void create(Context context, String targetName, String targetNumber) {
	
		this.context = context;
		View TelDialogLayout = View.inflate(context, R.layout.layout_tel_dialog, null);
		
		call = (ImageView) TelDialogLayout.findViewById(R.id.ok);
		call.setOnClickListener(clickListener);
		cancel = (ImageView) TelDialogLayout.findViewById(R.id.cancel);
		cancel.setOnClickListener(clickListener);
		name = (TextView) TelDialogLayout.findViewById(R.id.name);
		name.setText(targetName);
		number = (TextView) TelDialogLayout.findViewById(R.id.number);
		number.setText(targetNumber);
		
		telDialog = new AlertDialog.Builder(context).show();
		telDialog.getWindow().setContentView(TelDialogLayout);
	}
	
	View.OnClickListener clickListener = new View.OnClickListener(){
		public void onClick(View v){
			switch(v.getId()){
			case R.id.ok:
				// Reads the number back from its TextView, so a number 12345 gives tel:12345;
				// ACTION_CALL dials directly and needs the CALL_PHONE permission.
				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number.getText()));
				context.startActivity(intent);
				telDialog.cancel();
				break;
			case R.id.cancel:
				telDialog.cancel();
				break;
			}
		}
	};
}
