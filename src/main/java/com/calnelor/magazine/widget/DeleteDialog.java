/*
 * Builds and shows a confirmation dialog from an inflated layout with ok and cancel text buttons,
 * and lets callers change its texts and register an ok callback. DeleteDialogBuilder must run
 * first: it inflates the layout, wires both buttons, shows the dialog and assigns the fields that
 * the setters and cancel dereference. Pressing ok runs the registered callback, if any, and then
 * cancels the dialog, while cancel only cancels it.
 */
package com.calnelor.magazine.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.calnelor.magazine.R;

public class DeleteDialog {

	private Dialog deleteDialog;
	private TextView ok;
	private TextView cancel;
	private TextView deleteDialogContent;
	/**
	 * Set true once the dialog is built and never cleared here, so isAlive reports whether
	 * DeleteDialogBuilder has run, not whether the dialog is still open.
	 */
	private boolean alive = false;
	View.OnClickListener dialogListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			switch (v.getId()) {
			case R.id.delete_cancel:
				deleteDialog.cancel();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Read at click time, so a listener set after the dialog is shown still takes effect.
	 */
	private OkButtonListener listener = null;
	
	public void DeleteDialogBuilder(Context context) {
		
		View deleteDialogLayout = View.inflate(context, R.layout.layout_delete_dialog, null);
		alive = true;
		
		ok = (TextView) deleteDialogLayout.findViewById(R.id.delete_ok);
		deleteDialogContent = (TextView) deleteDialogLayout.findViewById(R.id.dele_dialog_content);
		cancel = (TextView) deleteDialogLayout.findViewById(R.id.delete_cancel);
		ok.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if (listener != null) {
					listener.okOnClick();
				}
				deleteDialog.cancel();
			}
		});
		cancel.setOnClickListener(dialogListener);
		// The dialog is shown first and its window content is then replaced by the inflated
		// layout.
		deleteDialog = new AlertDialog.Builder(context).show();
		deleteDialog.getWindow().setContentView(deleteDialogLayout);
	}
	
	public void setContentText(String content) {
		
		deleteDialogContent.setText(content);
	}
	
	public void setOkText(String content){
	
		ok.setText(content);
	}
	
	public void setOkButtonListener(OkButtonListener okListener){
		
		listener = okListener;
	}
	
	public void setCancelButtonText(String text){
		cancel.setText(text);
	}
	
	public void cancel() {
		
		deleteDialog.cancel();
	}
	
	public boolean isAlive() {
		return alive;
	}
	
	public boolean isShowing() {
		// Returns false before DeleteDialogBuilder has created the dialog instead of dereferencing
		// null.
		return deleteDialog != null ? deleteDialog.isShowing() : false;
	}
	
	public interface OkButtonListener{
		public void okOnClick();
	}
}
