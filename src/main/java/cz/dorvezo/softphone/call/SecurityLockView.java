/*
 * Inflates the security_lock_info layout and exposes setters for its secure-state text and image.
 */
package cz.dorvezo.softphone.call;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.dorvezo.gui.softphone.R;

public class SecurityLockView extends RelativeLayout {

	private ImageView mSecureImageView;
	private TextView mSecureTextView;

	public SecurityLockView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this as root lets the findViewById lookups below find both children.
		inflater.inflate(R.layout.security_lock_info, this);

		mSecureTextView = (TextView) findViewById(R.id.call_item_secure_text);
		mSecureImageView = (ImageView) findViewById(R.id.call_item_secure_image);
	}

	public void setSecurityText(String secureText) {
		// The view keeps no copy of the text; it goes straight to the TextView.
		mSecureTextView.setText(secureText);
	}

	public void setSecureImage(int resId) {
		// The image is given as a drawable resource id and is loaded by the ImageView.
		mSecureImageView.setImageResource(resId);
	}
}
