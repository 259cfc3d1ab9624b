package org.norlara.meridianprc;

/**
 * Binder interface of MusicPlaybackService, used by the music screen, the video screen (to stop
 * music) and Utils.sService.
 */
interface IMusicPlaybackService
{
    void openfile(String path);
    boolean isPlaying();
    void stop();
    void pause();
    void play();
    void prev();
    void next();
    String getTrackName();
    String getAlbumName();
    String getArtistName();
    String getPath();
    long position();
    long duration();
    long seek(long pos);
    void setShuffleMode(int mode);
    int getShuffleMode();
    void setRepeatMode(int mode);
    int getRepeatMode();
    int getMediaMountedCount();
    String getComposerName();
    int getRating();
    void setRating(int rating);
    long getAlbumId();
    void setStopTime(long delayMs);
    void setQueue(int type, String fetch, in String[] paths);
    long getAudioId();
    long getArtistId();
    int getAudioSessionId();
}
