package org.norlara.meridianprc;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Shows the album art of the playing song on the music play screen.
 */
public class AlbumView extends ImageView {

	public AlbumView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Shows the bitmap; null clears the view. */
	public void setArtwork(Bitmap bm) {
		if (bm == null) {
			setImageDrawable(null);
		} else {
			setImageBitmap(bm);
		}
	}
}
