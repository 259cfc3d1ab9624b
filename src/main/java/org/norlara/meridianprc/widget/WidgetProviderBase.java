/*
 * Draws one widget layout from the playback service's current state and wires its buttons.
 * onUpdate only asks the service to redraw, passing the widget ids and the class name. The service
 * answers through performUpdate, and notifyChange redraws every placed widget of the calling
 * subclass, so each subclass supplies only its layout.
 */
package org.norlara.meridianprc.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import org.norlara.meridianprc.MusicPlaybackService;
import org.norlara.meridianprc.R;
import org.norlara.meridianprc.core.ThemeManager;
import org.norlara.meridianprc.core.Utils;
import org.norlara.meridianprc.musicactv.StandardMusicPlayActivity;

/**
 * Common code of the six music widgets. A widget asks the playback service for an update; the
 * service then calls performUpdate, and notifyChange on every state or track change, and the
 * widget shows the song, art, queue position and modes, with buttons that send service commands.
 * Views a layout lacks are skipped by RemoteViews.
 */
abstract class WidgetProviderBase extends AppWidgetProvider {

	/**
	 * Longest side, in pixels, that the album art may keep; larger art is scaled down.
	 */
	private static final int ART_SIZE = 256;

	/** The widget's layout, widget_NxM_control. */
	protected abstract int getLayout();

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Intent i = new Intent(MusicPlaybackService.ACTION_WIDGET_UPDATE);
		i.setClass(context, MusicPlaybackService.class);
		i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
		i.putExtra("customInfo", getClass().toString());
		context.startService(i);
	}

	/** Redraws the given widgets, or all of this kind when appWidgetIds is null. */
	public void performUpdate(MusicPlaybackService service, int[] appWidgetIds) {
		RemoteViews views = new RemoteViews(service.getPackageName(), getLayout());
		ThemeManager theme = new ThemeManager(service);

		views.setTextViewText(R.id.title, service.getTrackName());
		views.setTextViewText(R.id.artist, service.getArtistName());
		views.setTextViewText(R.id.album, service.getAlbumName());
		int size = service.getQueueSize();
		// The queue position is zero-based, so position 0 of 5 shows 1/5; an empty queue shows
		// nothing.
		views.setTextViewText(R.id.playlist_position,
				size > 0 ? (service.getQueuePosition() + 1) + "/" + size : "");

		// Art is only looked up while a track is open.
		if (service.getPath() != null) {
			Bitmap bm = Utils.getArtwork(service, service.getAlbumId());
			if (bm != null) {
				// Both sides become 256, so a 512 by 256 image becomes 256 by 256 and loses its
				// aspect ratio.
				if (bm.getWidth() > ART_SIZE || bm.getHeight() > ART_SIZE) {
					bm = Bitmap.createScaledBitmap(bm, ART_SIZE, ART_SIZE, true);
				}
				views.setImageViewBitmap(R.id.albumart, bm);
			}
		}

		views.setImageViewResource(R.id.play_pause, theme.getButtonResId(
				service.isPlaying() ? ThemeManager.INDEX_WIDGET_PAUSE : ThemeManager.INDEX_WIDGET_PLAY));
		views.setImageViewResource(R.id.prev, theme.getButtonResId(ThemeManager.INDEX_WIDGET_PREV));
		views.setImageViewResource(R.id.next, theme.getButtonResId(ThemeManager.INDEX_WIDGET_NEXT));
		views.setImageViewResource(R.id.stop, theme.getButtonResId(ThemeManager.INDEX_WIDGET_STOP));
		// Any shuffle mode other than 0 shows the on icon.
		views.setImageViewResource(R.id.shuffle, theme.getButtonResId(service.getShuffleMode() == 0
				? ThemeManager.INDEX_SHUFFLE_OFF : ThemeManager.INDEX_SHUFFLE_ON));
		int repeat = service.getRepeatMode();
		// Repeat mode 1 shows repeat all, 2 shows repeat single, and any other value shows repeat
		// off.
		views.setImageViewResource(R.id.repeat, theme.getButtonResId(repeat == 1
				? ThemeManager.INDEX_REPEAT_ALL : repeat == 2
				? ThemeManager.INDEX_REPEAT_SINGLE : ThemeManager.INDEX_REPEAT_OFF));

		// All commands use request code 0; their actions differ, so each gets its own
		// PendingIntent.
		views.setOnClickPendingIntent(R.id.play_pause, command(service, MusicPlaybackService.ACTION_PLAY_PAUSE));
		views.setOnClickPendingIntent(R.id.next, command(service, MusicPlaybackService.ACTION_NEXT));
		views.setOnClickPendingIntent(R.id.prev, command(service, MusicPlaybackService.ACTION_PREVIOUS));
		views.setOnClickPendingIntent(R.id.stop, command(service, MusicPlaybackService.ACTION_STOP));
		views.setOnClickPendingIntent(R.id.shuffle, command(service, MusicPlaybackService.ACTION_SWITCH_SHUFFLE));
		views.setOnClickPendingIntent(R.id.repeat, command(service, MusicPlaybackService.ACTION_CYCLE_REPEAT));

		// the art and the text open the music play screen
		Intent player = new Intent(service, StandardMusicPlayActivity.class);
		// NEW_TASK is needed to start an activity from a service context; CLEAR_TOP reuses a
		// player already on the stack.
		player.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		player.putExtra(StandardMusicPlayActivity.EXTRA_INTRA_INTENT, true);
		// FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent; FLAG_IMMUTABLE
		// keeps the widget host from filling in the intent.
		PendingIntent open = PendingIntent.getActivity(service, 0, player,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		views.setOnClickPendingIntent(R.id.albumart, open);
		views.setOnClickPendingIntent(R.id.right_panel, open);

		AppWidgetManager manager = AppWidgetManager.getInstance(service);
		// A null id list redraws every widget bound to this subclass.
		if (appWidgetIds != null) {
			manager.updateAppWidget(appWidgetIds, views);
		} else {
			manager.updateAppWidget(new ComponentName(service, getClass()), views);
		}
	}

	/** Called by the service on playstatechanged, metachanged and playbackcomplete. */
	public void notifyChange(MusicPlaybackService service, String what) {
		// The value of what is not read: any change redraws everything.
		int[] ids = AppWidgetManager.getInstance(service).getAppWidgetIds(
				new ComponentName(service, getClass()));
		// With no placed widget of this size, nothing is drawn.
		if (ids != null && ids.length > 0) {
			performUpdate(service, ids);
		}
	}

	private static PendingIntent command(Context ctx, String action) {
		Intent i = new Intent(action);
		i.setClass(ctx, MusicPlaybackService.class);
		// Immutable, so the host cannot change the command.
		return PendingIntent.getService(ctx, 0, i, PendingIntent.FLAG_IMMUTABLE);
	}
}
