package org.norlara.meridianprc.external;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import java.util.Iterator;
import java.util.List;

/**
 * Launches the Instant Lyrics app with artist, song or id extras, trying the pro edition before
 * the lite one. If neither can be started, offers an install or update dialog instead.
 */
public class InstantLyricsAPI {
    // Extra keys: artist name, song name, unique file id
    private final String ARTIST = "ARTIST";
    private final String SONG = "SONG";
    private final String ID = "ID";
    
    private final String mPackageNameLite = "com.saatcioglu.android.instantlyrics";
    private final String mPackageNamePro = mPackageNameLite + ".pro";
    private final String mActivityName = ".activity.InstantLyrics";
    private final String mAlertTitle = "Instant Lyrics";
    private final String mAlertMessage = "Instant Lyrics is a light weight and highly customized lyric search engine.\nWould you like to install?";
    private final String mAlertUpdate = "The current version of Instant Lyrics is not compatible.\nWould you like to update?";
    private final String mAlertYes = "Yes";
    private final String mAlertNo = "No, Thanks";
    private final String mAlertUrlLite = "http://market.android.com/details?id=" + mPackageNameLite;
    private final String mAlertUrlPro = "http://market.android.com/details?id=" + mPackageNamePro;
    
    private final Activity mActivity;
    
    private final Intent mIntent;
    
    public InstantLyricsAPI (Activity activity) {
        this.mActivity = activity;
        this.mIntent = new Intent();
    }
    
    /**
     * An empty or null artist launches the app with no extras and the song is ignored. The song is
     * only added when an artist is present.
     */
    public void getLyric (String artistName, String songName) {
        // Validate intent for reuse
        if (this.mIntent.getExtras() != null)
            this.mIntent.replaceExtras((Bundle) null);
        // Artist name is mandatory
        // Instant Lyrics will return all the songs from a given artist
        if ((artistName == null) || (artistName.equals(""))) {
            this.startActivity();
            return;
        }
        this.mIntent.putExtra(this.ARTIST, artistName);
        // Set song name as additional data
        // Instant Lyrics will automatically scroll the list to given songName
        // Also the text will be stored as query if canceled 
        if ((songName != null) && (!songName.equals("")))
            this.mIntent.putExtra(this.SONG, songName);
        this.startActivity();
    }
    
    public void getAllSongs (String artistName) {
        // Validate intent for reuse
        if (this.mIntent.getExtras() != null)
            this.mIntent.replaceExtras((Bundle) null);
        if ((artistName != null) && (!artistName.equals("")))
            this.mIntent.putExtra("ARTIST", artistName);
        this.startActivity();
    }
    
    public void getLyric (Long id) {
        // Validate intent for reuse
        if (this.mIntent.getExtras() != null)
            this.mIntent.replaceExtras((Bundle) null);
        this.mIntent.putExtra("ID", id);
        this.startActivity();
    }
    
    public void startInstantLyrics () {
        // Validate intent for reuse
        if (this.mIntent.getExtras() != null)
            this.mIntent.replaceExtras((Bundle) null);
        this.startActivity();
    }
    
    /**
     * Any exception from launching pro triggers a try with lite, and a failure there shows the
     * install dialog. The Intent keeps whichever class name was tried last.
     */
    private void startActivity () {
        boolean instantLyricsStarted = true;
        // Try for InstantLyrics Pro first
        // Do not let user know if the current version is pro or free
        this.mIntent.setClassName(this.mPackageNamePro, this.mPackageNamePro + this.mActivityName);
        try {
            this.mActivity.startActivity(this.mIntent);
        }
        catch (Exception e) {
            // If InstantLyrics Pro not started, try InstantLyrics Free
            this.mIntent.setClassName(this.mPackageNameLite, this.mPackageNameLite + this.mActivityName);
            instantLyricsStarted = false;
        }
        if (!instantLyricsStarted) {
            // Try calling InstantLyrics Free
            try {
                this.mActivity.startActivity(this.mIntent);
            }
            catch (Exception e) {
                // If InstantLyrics Free can not be called, 
                // The user do not have it installed
                this.installInstantLyrics();
            }
        }
            
    }
    
    /**
     * An installed package that still failed to launch gets the update message pointing at its own
     * edition's store page. Pro is checked before lite, and only when neither is installed is the
     * lite page offered.
     */
    private void installInstantLyrics () {
        if (this.isInstalled(this.mPackageNamePro)) {
            // Either user has an older version or the version installed is not compatible
            // Display the update message
            this.displayToInstall(this.mAlertUpdate, this.mAlertUrlPro);
        }
        else if (this.isInstalled(this.mPackageNameLite)) {
            // Either user has an older version or the version installed is not compatible
            // Display the update message
            this.displayToInstall(this.mAlertUpdate, this.mAlertUrlLite);
        }
        else {
            // User does not own InstantLyrics
            // Display the to install
            this.displayToInstall(this.mAlertMessage, this.mAlertUrlLite); 
        }
    }
    
    private void displayToInstall (String message, final String url) {
        // Get the alert dialog
        AlertDialog alertDialog = new AlertDialog.Builder(this.mActivity).create();
        alertDialog.setTitle(this.mAlertTitle);
        alertDialog.setMessage(message);
        
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, 
                this.mAlertYes, 
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        mActivity.startActivity(i);
                    }
                });
        
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, 
                this.mAlertNo, 
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Cancelled.
                    }
                });
        alertDialog.show();
    }

    /**
     * Scans every installed package and compares names ignoring case.
     */
    private boolean isInstalled (String packageName) {
        PackageManager packageManager = this.mActivity.getPackageManager();
        List<PackageInfo> installedPackages = packageManager.getInstalledPackages(0);
        boolean found = false;
        for (Iterator<PackageInfo> iterator = installedPackages.iterator(); iterator.hasNext(); ) {
            PackageInfo info = iterator.next();
            if (info.packageName.equalsIgnoreCase(packageName))
                {
                found = true;
                break;
            }
        }
        return found;
    } 
}
