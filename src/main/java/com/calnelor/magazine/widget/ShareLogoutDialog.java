/*
 * Shows a logout confirmation dialog whose title comes from a string resource and whose ok and
 * cancel image buttons share one click listener. create must be called before any click, since it
 * inflates the layout and assigns the dialog. Ok runs the ButtonListener callback if one is set
 * and then cancels the dialog; cancel only cancels it.
 */
package com.calnelor.magazine.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnelor.magazine.R;

public class ShareLogoutDialog {
	
	private Dialog ShareDialog;
	private TextView title;
	private ImageView logout;
	private ImageView cancel;
	/**
	 * Read at click time, so it may be set before or after create.
	 */
	private ButtonListener listener = null;
	
	public void create(Context context) {
	
		View ShareLogoutDialogLayout = View.inflate(context, R.layout.layout_weibo_logout_dialog, null);
		
		title = (TextView) ShareLogoutDialogLayout.findViewById(R.id.title);
		title.setText(R.string.share_logout_dialog_title);
		logout = (ImageView) ShareLogoutDialogLayout.findViewById(R.id.ok);
		logout.setOnClickListener(clickListener);
		cancel = (ImageView) ShareLogoutDialogLayout.findViewById(R.id.cancel);
		cancel.setOnClickListener(clickListener);
		
		ShareDialog = new AlertDialog.Builder(context).show();
		ShareDialog.getWindow().setContentView(ShareLogoutDialogLayout);
	}
	
	public void setButtonListener(ButtonListener okButtonListener){
		listener = okButtonListener;
	}
	
	/**
	 * Field initializer runs at construction, so the listener exists before create wires it; ids
	 * other than ok and cancel do nothing.
	 */
	View.OnClickListener clickListener = new View.OnClickListener(){
		public void onClick(View v){
			switch(v.getId()){
			case R.id.ok:
				if (listener != null) {
					listener.okOnClick();
				}
				ShareDialog.cancel();
				break;
			case R.id.cancel:
				ShareDialog.cancel();
				break;
			}
		}
	};
	
	public interface ButtonListener{
		public void okOnClick();
	}
}
