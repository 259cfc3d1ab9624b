/*
 * Kinds of play-queue item; item classes set mType to one and write its name() first in toString.
 */
package org.norlara.meridianprc.playq;

public enum ItemType{
	
	PlayQ				,
	LocalVideo			,
	LocalAudio			,
	RemoteAddress		,
	
	Directory			,
	
	MusicPlayList		,
	
	Intimate			,
	
	Album				,
	Artist				,
	Composer			,
	Genre				,
	
	CueFile;
	
}
