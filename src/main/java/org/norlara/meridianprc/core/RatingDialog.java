/*
 * Shows a dialog with no title and a star bar; pressing OK passes the chosen whole-star rating to
 * the callback and closes the dialog.
 */
package org.norlara.meridianprc.core;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import org.norlara.meridianprc.R;

public class RatingDialog extends Dialog {

	IRatingDialog_Callback mCaller;
	public RatingDialog(Context context, IRatingDialog_Callback caller){
		super(context);
		mCaller = caller;
	}
	
	@Override
	public void onCreate(Bundle icicle){
		super.onCreate(icicle);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.rating_dialog);

		final RatingBar ratingBar = this.findViewById(R.id.rating_stars);
		final Button okButton = this.findViewById(R.id.rating_OK);

		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The float rating is truncated, e.g. 3.5 stars is reported as 3.
				mCaller.onRating((int)ratingBar.getRating());
				dismiss();
			}
		});
	}
	
	public void setDefaultRating(int rating)
	{
		// The views come from the layout set in onCreate, so this method and setMessage rely on
		// the dialog having been created first.
		RatingBar ratingBar = this.findViewById(R.id.rating_stars);
		ratingBar.setRating(rating);
	}
	
	public void setMessage(CharSequence message){
		TextView messageView = this.findViewById(R.id.rating_message);
		messageView.setText(message);
	}
	
	public interface IRatingDialog_Callback {
		void onRating(int rating); 
	}
	
}
