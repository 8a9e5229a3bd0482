package com.norvatix.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvatix.R;
import com.norvatix.ui.OnDestroyInformer;
import com.norvatix.ui.OnDestroyListener;
import com.norvatix.ui.RotateLayout;
import com.norvatix.ui.RotationChangeInformer;
import com.norvatix.ui.RotationListener;
import com.norvatix.util.Util;

/**
 This class extends Android Dialog. This dialog is more flexible than the ones supplied by Android, and lets
 you enable a simple message, a progress icon and a cancel button.
 It also features auto rotation and helps managing its own element when the context is destroyed. 
 */
public class SmartDialog extends Dialog implements OnDestroyListener, RotationListener {
	private static final String TAG = Util.generateTAG(SmartDialog.class);
	
	private OnDestroyInformer destroyInformer = null;
	private boolean hasCancelButton = false;
	private boolean initialRotation = false;
	private int length = -1;
	private LinearLayout mLayout;
	private TextView mMessage;
	private String message;
	private Handler handler;
	private boolean progressIcon = true;
	private int rotation;
	private RotationChangeInformer rotationInformer = null;
	
	/**
	 Constructor of this class. Made private so the user has to use a public factory method.
	 @param context the context to use
	 */
	private SmartDialog(Context context){
		// Not cancelable by default: back does nothing unless setHasCancelButton(true) is called.
		super(context, R.style.TermDialogTheme);
		//we will receive an event from the context if it's destroyed and we will have to delete this dialog
		if (context instanceof OnDestroyInformer){
			// Registered so the dialog is dismissed when the context is destroyed instead of
			// leaking its window.
			this.destroyInformer = (OnDestroyInformer) context;
			this.destroyInformer.registerOnDestroyListener(this);
		}
		else {
			Util.warn(TAG, "Context should implement OnDestroyInformer. Otherwise we can't guarantee that the dialog is always destroyed. " +
					"If you see exceptions about leaking windows, you should implement OnDestroyInformer.");
		}
		this.setCancelable(false);
	}
	
	/**
	 Factory method of this class. It will create a very simple dialog with just a message.
	 @param context the context to use
	 @param message the message to display
	 @return the SmartDialog just created
	 */
	public static SmartDialog createDialog(Context context, String message){
		SmartDialog dialog = new SmartDialog(context);
		// A non-null rotationInformer later makes onCreate use the rotating layout, and the dialog
		// follows the context's rotation changes.
		if (context instanceof RotationChangeInformer){
			//by default, we get the rotation of the context
			RotationChangeInformer informer = (RotationChangeInformer) context;
			dialog.setRotation(informer.getRotation());
			informer.registerRotationListener(dialog);
			dialog.rotationInformer = informer;
		}
		dialog.setMessage(message);
		return dialog;
	}
	
	/**
	 Factory method of this class. It will create a very simple dialog with just a message.
	 @param context the context to use
	 @param message the message to display
	 @param rotation the initial rotation applied to the dialog
	 @return the SmartDialog just created
	 */
	public static SmartDialog createDialog(Context context, String message, int rotation){
		SmartDialog dialog = createDialog(context, message);
		// Forces the rotating layout even without an informer. Set after createDialog so the given
		// rotation replaces the context's.
		dialog.initialRotation = true;
		dialog.setRotation(rotation);
		return dialog;
	}
	
	/**
	 Factory method of this class. It will create a dialog that will appear and disappear after a timeout.
	 @param context the context to use
	 @param message the message to show
	 @param length the length of the dialog. -1 for infinite, 1 for long and 0 for short.
	 @return the SmartDialog just created
	 */
	@Deprecated
	public static SmartDialog createToast(Context context, String message, int length){
		SmartDialog dialog = createDialog(context, message);
		// Any value other than -1 starts the auto-dismiss timer in onStart.
		dialog.length = length;
		dialog.setProgressIcon(false);
		return dialog;
	}
	
	/**
	 Changes the rotation of the dialog
	 @param rotation the rotation of the layout (0-3)
	 */
	private void setLayoutRotation(int rotation){
		// The plain layout does not rotate, so the rotation is only stored.
		if (mLayout instanceof RotateLayout){
			RotateLayout rotateMLayout = (RotateLayout) mLayout;
			rotateMLayout.setRotation(rotation);
		}
	}
	
	/**
	 Whenever the context is being destroyed, the dialog disappear, to avoid leaking the window.
	 */
	public void destroyingEvent() {
		this.dismiss();
	}
	
	/**
	 Getter for the dialog length.
	 @return the length of the dialog, -1 for infinite, 1 for long and 0 for short
	 */
	public int getLength(){
		return this.length;
	}
	
	/**
	 Getter for the hasCancelButton.
	 @return true if the dialog has a cancel button, false otherwise
	 */
	public boolean hasCancelButton(){
		return this.hasCancelButton;
	}

	/**
	 Getter for the progressIcon.
	 @return true if the dialog has a progress icon, false otherwise
	 */	
	public boolean hasProgressIcon(){
		return this.progressIcon;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is fixed here, so rotation support must be decided before the dialog is first
		// shown.
		if (this.rotationInformer == null && this.initialRotation == false){
			//we don't care about rotation
			this.setContentView(R.layout.simple_dialog);
			this.mLayout = (LinearLayout) this.findViewById(R.id.linearLayout);
		}
		else {
			this.setContentView(R.layout.smart_dialog);
			this.mLayout = (LinearLayout) this.findViewById(R.id.rotateLayout);
			// Applies a rotation that was set before the layout existed.
			this.setLayoutRotation(this.rotation);
		}
		this.mMessage = (TextView) this.findViewById(R.id.message);
		//by default, we display the progress icon
		if (!hasProgressIcon()){
			// Both layouts must contain the progress and cancel views, or the lookups below return
			// null.
			findViewById(android.R.id.progress).setVisibility(View.GONE);
		}
		// A message set before onCreate only reaches the TextView here.
		this.mMessage.setText(this.message);
		Button cancelButton = (Button) this.findViewById(R.id.cancelButton);
		//by default, we don't display a cancel button
		if (this.hasCancelButton()){
			cancelButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dismiss();
				}
			});
		}
		else {
			cancelButton.setVisibility(View.GONE);
		}
		this.mLayout.invalidate();
		// Created last so that setMessage posts updates only once the views exist.
		this.handler = new Handler();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed on both down and up so they reach neither the system nor super.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP){
			//we discard volume change
			return true;
		}
		else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP){
			//we discard volume change
			return true;
		}
		else {
			return super.onKeyUp(keyCode, event);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Length 0 closes after 3000 ms, any other value except -1 after 15000 ms. A new thread
		// starts on every onStart.
		if (this.length != -1){
			new Thread(new Runnable() {
				public void run() {
					try {
						int time = length == 0 ? 3000 : 15000;
						Thread.sleep(time);
						SmartDialog.this.dismiss();
					}
					catch (InterruptedException e) {
						//this shouldn't happen, no one will stop this thread
						Util.warn(TAG, "this shouldn't happen, no one will stop this thread");
					}
				}
			}).start();
		}
	}

	@Override
	protected void onStop() {
		//unregister all listeners
		if (this.destroyInformer != null){
			this.destroyInformer.unregisterOnDestroyListener(this);
		}
		if (this.rotationInformer != null){
			this.rotationInformer.unregisterRotationListener(this);
		}
		super.onStop();
	}

	public void rotationChanged(int newRotation) {
		this.setRotation(newRotation);
	}
	
	/**
	 Use this method to allow this dialog to have a cancel button.
	 @param cancelable true to allow a cancel button, false otherwise
	 */
	public void setHasCancelButton(boolean cancelable){
		this.hasCancelButton = cancelable;
		// Also ties the back key to the same setting as the button.
		this.setCancelable(cancelable);
	}

	/**
	 Setter for the dialog length.
	 @param length the length of the dialog, -1 for infinite, 1 for long and 0 for short
	 */
	public void setLength(int length){
		this.length = length;
	}
	
	/**
	 Setter for the dialog's message.
	 @param message the new message of the dialog
	 */
	public void setMessage(final String message){
		this.message = message;
		// Before onCreate there is no handler, so the message is only stored and applied in
		// onCreate.
		if (this.handler != null){
			//once the dialog is created, we update the text through the handler
			this.handler.post(new Runnable() {
				public void run() {
					SmartDialog.this.mMessage.setText(message);
					SmartDialog.this.mLayout.invalidate();
				}
			});
		}
	}
	
	/**
	 Setter for the progressIcon.
	 @param progressIcon true to display a progress icon on top of the message, false otherwise
	 */
	public void setProgressIcon(boolean progressIcon){
		this.progressIcon = progressIcon;
	}
	
	/**
	 Sets the rotation of the dialog.
	 @param rotation the rotation of the dialog, 0 = 0°, 1 = 90°, 2 = 180°, 3 = 270°
	 */
	public void setRotation(int rotation){
		this.rotation = rotation;
		// Before onCreate the value is only stored and applied when the layout is built.
		if (this.mLayout != null){
			//this layout can be null if rotation is set before onCreate()
			this.setLayoutRotation(rotation);
			this.mLayout.invalidate();
		}
	}
}
