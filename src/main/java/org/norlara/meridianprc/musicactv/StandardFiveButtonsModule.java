/*
 * Wires the previous, next, play/pause, shuffle and repeat buttons of a player screen to a
 * callback and to the playback service that the callback returns, and keeps their images in step
 * with that service through the theme manager. Each setter stores its button and attaches
 * listeners, and all five must be called before setButtonImages, which uses every stored button.
 * Clicks on previous, next and play/pause go to the callback. Shuffle and repeat clicks change
 * modes on the service directly, and those handlers keep shuffle-on and repeat-current from being
 * active together.
 */
package org.norlara.meridianprc.musicactv;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import org.norlara.meridianprc.IMusicPlaybackService;
import org.norlara.meridianprc.R;
import org.norlara.meridianprc.RepeatingImageButton;
import org.norlara.meridianprc.core.MQueue;
import org.norlara.meridianprc.core.ThemeManager;
import org.norlara.meridianprc.core.Utils;

public class StandardFiveButtonsModule {

	/**
	 * Supplied by the host screen: it handles track changes, pause/resume and refreshing, and
	 * gives out the service, which may be null while unbound.
	 */
	public interface IStandardFiveButtonsCallback
	{
		public void prev();
		public void next();
		public void doPauseResume();
		public void refresh();
		public IMusicPlaybackService getService();
	}
	
	private Context ctx;
	private IStandardFiveButtonsCallback mCaller;
	
	private RepeatingImageButtonModule mRepeatingImageButtonModule;
	private ThemeManager mThemeManager;
	
	public StandardFiveButtonsModule(Context ctx,
						IStandardFiveButtonsCallback caller,
						RepeatingImageButtonModule rib,
						ThemeManager theme)
	{
		this.ctx = ctx;
		mCaller = caller;
		mRepeatingImageButtonModule = rib;
		mThemeManager = theme;
	}
	
    private RepeatingImageButton _PrevButton;
    public void setPrevious(RepeatingImageButton button){
        _PrevButton = button;
        _PrevButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	mCaller.prev();
            }
        });
        // Holding the button hands repeated events to the rewind listener of the shared
        // repeating-button module, with 260 as the interval argument.
        _PrevButton.setRepeatListener(mRepeatingImageButtonModule.rewindListener, 260L);
        _PrevButton.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN)
					_PrevButton.setImageResource(mThemeManager.getButtonResId(ThemeManager.INDEX_PREV_PRESSED));
				else if(event.getAction()==MotionEvent.ACTION_UP)
					_PrevButton.setImageResource(mThemeManager.getButtonResId(ThemeManager.INDEX_PREV));
				// Returning false leaves the touch unconsumed, so the normal click handling still
				// runs and the click listener above still fires; the listener only swaps the
				// pressed and normal images.
				return false;
			}
        });
        // Shows the normal image right away, so it appears before the first touch.
        _PrevButton.setImageResource(mThemeManager.getButtonResId(ThemeManager.INDEX_PREV));
    }

    private RepeatingImageButton _NextButton;
    public void setNext(RepeatingImageButton button){
        _NextButton = button;
        _NextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	mCaller.next();
            }
        });
        _NextButton.setRepeatListener(mRepeatingImageButtonModule.ffwdListener, 260L);
        _NextButton.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN)
					_NextButton.setImageResource(mThemeManager.getButtonResId(ThemeManager.INDEX_NEXT_PRESSED));
				else if(event.getAction()==MotionEvent.ACTION_UP)
					_NextButton.setImageResource(mThemeManager.getButtonResId(ThemeManager.INDEX_NEXT));
				return false;
			}
        });
        _NextButton.setImageResource(mThemeManager.getButtonResId(ThemeManager.INDEX_NEXT));
    }
    
	/**
	 * Its image depends on the playing state, so it is set by setPlayPauseImage rather than here.
	 */
	private ImageButton _PauseButton;
	public void setPlayPause(ImageButton button) {
		_PauseButton = button;
		_PauseButton.requestFocus();
		_PauseButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mCaller.doPauseResume();
			}
		});
		_PauseButton.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN)
					setPlayPauseImagePressed();
				else if(event.getAction()==MotionEvent.ACTION_UP)
					setPlayPauseImage();
				return false;
			}
		});
	}
	
	private ImageButton _ShuffleButton;
	public void setShuffle(ImageButton button){
		_ShuffleButton = button;
		_ShuffleButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toggleShuffle();
			}
		});
	}
	
	private ImageButton _RepeatButton;
	public void setRepeat(ImageButton button){
		_RepeatButton = button;
		_RepeatButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cycleRepeat();
			}
		});
	}
	
	/**
	 * Makes shuffle and repeat visible and redraws all five buttons from the current service state
	 * and theme.
	 */
	public void setButtonImages()
	{
		_RepeatButton.setVisibility(View.VISIBLE);
		_ShuffleButton.setVisibility(View.VISIBLE);		
		setPlayPauseImage();
		setShuffleButtonImage();
		setRepeatButtonImage();
		//Buttons
        _PrevButton.setImageResource(mThemeManager.getButtonResId(ThemeManager.INDEX_PREV));
        _NextButton.setImageResource(mThemeManager.getButtonResId(ThemeManager.INDEX_NEXT));
	}
	
	// Shuffle modes: 0 = off, 1 = on. Repeat modes: 0 = none, 1 = all, 2 = current.
	private void toggleShuffle() {
		// With no service bound, the click does nothing: no mode change, no toast and no refresh.
		if (mCaller.getService() == null) {
			return;
		}
		// When the current queue has type 1 the click is ignored, and refresh is skipped as well.
		MQueue q = MQueue.getCurrentQueue();
		// Shuffle cannot be toggled for queue type 1
		if(q!=null && q.getType() == 1)
		{}
		else
		{
			try {
				int shuffle = mCaller.getService().getShuffleMode();
				if (shuffle == 0) {
					mCaller.getService().setShuffleMode(1);
					// Shuffle and repeat-current (2) are exclusive: turning shuffle on drops
					// repeat 2 to repeat all (1) and redraws the repeat button.
					if (mCaller.getService().getRepeatMode() == 2) {
						mCaller.getService().setRepeatMode(1);
						setRepeatButtonImage();
					}
					Utils.showToast(ctx, R.string.shuffle_on_notify);
				} else if (shuffle == 1) {
					mCaller.getService().setShuffleMode(0);
					Utils.showToast(ctx, R.string.shuffle_off_notify);
				} else {
					Log.e("MeridianPlayer StandardMusicPlayActivity", "Invalid shuffle mode: " + shuffle);
				}
				setShuffleButtonImage();
			} catch (RemoteException ex) {
			}
			// Runs even if a remote call failed partway, so the screen reflects whatever state the
			// service ended up in.
			mCaller.refresh();
		}
	}
	
	private void cycleRepeat() {
		if (mCaller.getService() == null) {
			return;
		}
		try {
			// Cycles 0 -> 1 -> 2 -> 0; any other value also falls into the last branch and resets
			// to 0.
			int mode = mCaller.getService().getRepeatMode();
			if (mode == 0) {
				mCaller.getService().setRepeatMode(1);
				Utils.showToast(ctx, R.string.repeat_all_notify);
			} else if (mode == 1) {
				mCaller.getService().setRepeatMode(2);
				// Entering repeat-current turns shuffle off, mirroring toggleShuffle, so the two
				// modes never end up active together.
				if (mCaller.getService().getShuffleMode() != 0) {
					mCaller.getService().setShuffleMode(0);
					setShuffleButtonImage();
				}
				Utils.showToast(ctx, R.string.repeat_one_notify);
			} else {
				mCaller.getService().setRepeatMode(0);
				Utils.showToast(ctx, R.string.repeat_none_notify);
			}
			setRepeatButtonImage();
		} catch (RemoteException ex) {
		}
	}
	
    /**
     * Shows the pause image only while the service reports playing; with no service it shows play.
     */
    public void setPlayPauseImage()
    {
        try
        {
	        if(mCaller.getService() != null && mCaller.getService().isPlaying())
	        	_PauseButton.setImageResource(mThemeManager.getButtonResId(ThemeManager.INDEX_PAUSE));
	        else
	        	_PauseButton.setImageResource(mThemeManager.getButtonResId(ThemeManager.INDEX_PLAY));
        }
        catch (RemoteException ex)
        {
        }
    }
	
    /**
     * Pressed counterpart of setPlayPauseImage, called on touch-down; on touch-up the normal image
     * is restored.
     */
    private void setPlayPauseImagePressed()
    {
        try
        {
	        if(mCaller.getService() != null && mCaller.getService().isPlaying())
	        	_PauseButton.setImageResource(mThemeManager.getButtonResId(ThemeManager.INDEX_PAUSE_PRESSED));
	        else
	        	_PauseButton.setImageResource(mThemeManager.getButtonResId(ThemeManager.INDEX_PLAY_PRESSED));
        }
        catch (RemoteException ex)
        {
        }
    }
    
	private void setRepeatButtonImage() {
		if (mCaller.getService() == null) return;
		try {
			// Values other than 1 or 2, including 0, show the repeat-off image.
			switch (mCaller.getService().getRepeatMode()) {
			case 1:
				_RepeatButton.setImageResource(mThemeManager.getButtonResId(ThemeManager.INDEX_REPEAT_ALL));
				break;
			case 2:
				_RepeatButton.setImageResource(mThemeManager.getButtonResId(ThemeManager.INDEX_REPEAT_SINGLE));
				break;
			default:
				_RepeatButton.setImageResource(mThemeManager.getButtonResId(ThemeManager.INDEX_REPEAT_OFF));
			}
		} catch (RemoteException ex) {
		}
	}
	
	/**
	 * With no service the current image is left unchanged.
	 */
	private void setShuffleButtonImage() {
		if (mCaller.getService() == null) return;
		try {
			if (mCaller.getService().getShuffleMode() == 0) {
				_ShuffleButton.setImageResource(mThemeManager.getButtonResId(ThemeManager.INDEX_SHUFFLE_OFF));
			} else {
				int resource = mThemeManager.getButtonResId(ThemeManager.INDEX_SHUFFLE_ON);
				MQueue q = MQueue.getCurrentQueue();
				// A queue of type 1 always shows shuffle as off, even when the service reports
				// shuffle on, matching toggleShuffle's refusal to change it.
				if(q!=null && q.getType() == 1)
				{
					resource = mThemeManager.getButtonResId(ThemeManager.INDEX_SHUFFLE_OFF);
				}
				_ShuffleButton.setImageResource(resource);
			}
		} catch (RemoteException ex) {
		}
	}

}
