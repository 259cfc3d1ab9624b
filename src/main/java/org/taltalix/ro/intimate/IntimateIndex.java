package org.taltalix.ro.intimate;

import android.content.Context;
import android.content.Intent;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import org.norlara.meridianprc.BrowserActivity;
import org.norlara.meridianprc.R;
import org.norlara.meridianprc.core.browser.MeridianBrowser;
import org.norlara.meridianprc.core.index.MeridianIndex;
import org.norlara.meridianprc.external.AnalyticsManager;

/**
 * Lists the inherent playlists first, then the user's playlists; onItemClicked relies on that
 * order to map a list position back to a playlist.
 */
public class IntimateIndex extends MeridianIndex {

    /** The inherent playlists, listed before the user's playlists. */
    public static ArrayList<String> INHERENT_LISTS;


    /** Reference to the parent context. */
    private Context ctx;

    /** The adapter for the View list. */
    private ArrayAdapter<String> mAdapter;

    /** The ArrayList of playlists. */
    private ArrayList<String> mUserLists;

    /**
     * Constructor.
     */
    public IntimateIndex(Context context) {
        ctx = context;
        init();
    }


    public void init() {
        AnalyticsManager.trackPageView(this.ctx, "/Intimate");

        // Prepare inherent playlists
        ArrayList<String> lists = this.getInherents();

        // Prepare user's playlists
        mUserLists = IntimatePlaylist.list();

        // User's playlists follow the inherent ones
        lists.addAll(mUserLists);

        mAdapter = new ArrayAdapter<String>(ctx,
                R.layout.listitem_simplerow, lists);
    }


    /**
     * Return the inherent playlists.
     */
    private ArrayList<String> getInherents() {
        // The static list is shared by all instances and is replaced each time an instance is
        // initialised.
        INHERENT_LISTS = new ArrayList<String>();

        INHERENT_LISTS.add(ctx.getString(R.string.recently_added));

        // Hands out a copy, so appending the user's playlists in init never grows INHERENT_LISTS.
        return (ArrayList)INHERENT_LISTS.clone();
    }

    /**
     * Return the adapter for the indexes.
     */
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * Do any action related to user activity.
     */
    public void onItemClicked(int position) {

        switch(position) {
            case 0: // Recently added videos
                Intent intent = new Intent(ctx, org.norlara.meridianprc.BrowserActivity.class);
                intent.putExtra("browser_type", MeridianBrowser.RECENTLY_ADDED_VIDEO);
                // Required when ctx is not an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(intent);
                break;

            default: // User's playlists
                Intent i = new Intent(ctx, org.norlara.meridianprc.BrowserActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("browser_type", MeridianBrowser.INTIMATE);
                // Positions past the inherent entries index mUserLists, so with one inherent entry
                // position 3 selects mUserLists.get(2).
                i.putExtra("playlist",mUserLists.get(position - INHERENT_LISTS.size()));
                ctx.startActivity(i);
                break;
        }
    }

    /**
     * Get to last used item.
     */
    public void seekToLastUsed(ListView l) {
    }
}
