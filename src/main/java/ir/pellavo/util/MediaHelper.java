/*
 * Lazily created singleton that plays app audio in two ways: long tracks through one cached
 * MediaPlayer per raw resource id, and short effects through a shared SoundPool. Music players are
 * created on the first playMusic or setVolume call and stay in mediaPlayers until stopMusic or
 * releaseAllMusics removes them. Effects are loaded on each playSoundEffect call and started by
 * the load-complete listener, which records the stream id that pause and resume find through
 * sampleIds and then playedStreams. Starting or resuming is skipped when sound is disabled in
 * preferences, or when the app is not up, unless playInBackground is set. Most failures are caught
 * and printed rather than thrown.
 */
package ir.pellavo.util;

import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.support.annotation.RawRes;
import android.util.SparseArray;

import ir.pellavo.core.NinjaApp;
import ir.pellavo.helper.GeneralHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings ("all")
public class MediaHelper
{
	
	// Left and right volume used for every sound-effect play.
	private final float              VOLUME_FLOAT   = 0.8f;
	private final int                PRIORITY       = 1;
	private final int                RATE           = 1;
	private final int                MAX_STREAMS    = 10;
	// The SoundPool loop count -1 repeats until stopped, and 0 plays once.
	private final int                LOOP_FOREVER   = -1;
	private final int                LOOP_ZERO      = 0;
	
	private static   MediaHelper        instance;
	// Maps a resource id to the sample id of its latest load.
	private          SparseArray<Integer> sampleIds = new SparseArray<>();
	// Maps a sample id to its loop flag, which the load listener reads.
	private          SparseArray<Boolean> loops     = new SparseArray<>();
	// Maps a sample id to the stream id returned by play, for pause and resume.
	private          SparseArray<Integer> playedStreams = new SparseArray<>();
	
	private           SoundPool                     soundPool;
	private           HashMap<Integer, MediaPlayer> mediaPlayers;
	
	// Duration in ms of the player most recently created by playMusic; players created by
	// setVolume do not update it.
	private int mediaDuration;
	
	public MediaHelper()
	{
		try
		{
			mediaPlayers = new HashMap<>();
			
			initSoundPool();
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	}
	
	public int getMediaDuration()
	{
		return mediaDuration;
	}
	
	private void initSoundPool()
	{
		
		try
		{
			
			// API 21 and newer use the builder with game/sonification attributes. Older devices
			// use the constructor on the music stream with a quality of 0.
			if ( GeneralHelper.isLollipopOrNewer() )
			{
				
				AudioAttributes audioAttributes = new AudioAttributes.Builder()
						.setUsage( AudioAttributes.USAGE_GAME )
						.setContentType( AudioAttributes.CONTENT_TYPE_SONIFICATION )
						.build();
				
				soundPool =
						new SoundPool.Builder()
								.setMaxStreams( MAX_STREAMS )
								.setAudioAttributes( audioAttributes )
								.build();
				
			}
			else
			{
				
				soundPool = new SoundPool( MAX_STREAMS, AudioManager.STREAM_MUSIC, 0 );
				
			}
			
			// Playback starts here rather than in playSoundEffect because load is asynchronous and
			// a sample cannot play before it finishes loading. The status argument is not checked.
			soundPool.setOnLoadCompleteListener( ( pool, sampleId, status ) ->
												 {
													 
													 try
													 {
														 
														 boolean isLooping   = loops.get( sampleId, false );
														 
														 if ( sampleId > 0 && soundPool != null )
														 {
															 playedStreams.put( sampleId, soundPool.play( sampleId, VOLUME_FLOAT, VOLUME_FLOAT, PRIORITY, isLooping ? LOOP_FOREVER : LOOP_ZERO, RATE ) );
														 }
														 
													 }
													 catch ( Exception e )
													 {
														 e.printStackTrace();
													 }
													 
												 }
			                                );
			
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		
	}
	
	public void setVolume( @RawRes final int soundResourceId, float volume )
	{
		
		try
		{
			
			MediaPlayer mediaPlayer;
			
			// Creating the player here lets the volume be set before playMusic, which then reuses
			// this player.
			if ( mediaPlayers.get( soundResourceId ) == null )
			{
				mediaPlayer = MediaPlayer.create( NinjaApp.getAppContext(), soundResourceId );
				mediaPlayers.put( soundResourceId, mediaPlayer );
			}
			else
			{
				mediaPlayer = mediaPlayers.get( soundResourceId );
			}
			
			mediaPlayer.setVolume( volume, volume );
			
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		
	}
	
	public void playMusic( @RawRes final int soundResourceId,
	                       final boolean isLooping
	                     )
	{
		// A volume of 0 keeps the player's current volume, since playMusic applies only values
		// above 0.
		playMusic( soundResourceId, 0, isLooping, false );
	}
	
	public void playMusic( @RawRes final int soundResourceId,
	                       final boolean isLooping,
	                       final boolean playInBackground
	                     )
	{
		playMusic( soundResourceId, 0, isLooping, playInBackground );
	}
	
	public void playMusic( @RawRes final int soundResourceId,
	                       final float volume,
	                       final boolean isLooping,
	                       final boolean playInBackground
	                     )
	{
		
		try
		{
			
			MediaPlayer mediaPlayer;
			
			if ( mediaPlayers.get( soundResourceId ) == null )
			{
				
				mediaPlayer = MediaPlayer.create( NinjaApp.getAppContext(), soundResourceId );
				
				mediaDuration = mediaPlayer.getDuration();
				
				mediaPlayers.put( soundResourceId, mediaPlayer );
				
			}
			else
			{
				mediaPlayer = mediaPlayers.get( soundResourceId );
			}
			
			// Calling start on a paused player continues from its current position, so calling
			// playMusic on a track that is already playing resumes it rather than restarting it.
			if ( mediaPlayer.isPlaying() )
			{
				mediaPlayer.pause();
			}
			
			if ( volume > 0f )
			{
				mediaPlayer.setVolume( volume, volume );
			}
			
			mediaPlayer.setLooping( isLooping );
			
			// Volume and looping are applied before these checks, so a blocked call still leaves
			// the player configured for a later resumeMusic.
			if ( !playInBackground && !isApplicationUp() )
			{
				return;
			}
			
			if ( !isAllSoundAllowed() )
			{
				return;
			}
			
			mediaPlayer.start();
			
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		
	}
	
	public void pauseMusic( @RawRes final int soundResourceId )
	{
		
		try
		{
			
			MediaPlayer mediaPlayer = mediaPlayers.get( soundResourceId );
			
			if ( mediaPlayer != null )
			{
				mediaPlayer.pause();
			}
			
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		
	}
	
	public void resumeMusic( @RawRes final int soundResourceId )
	{
		
		if ( !isApplicationUp() )
		{
			return;
		}
		
		if ( !isAllSoundAllowed() )
		{
			return;
		}
		
		try
		{
			
			MediaPlayer mediaPlayer = mediaPlayers.get( soundResourceId );
			
			if ( mediaPlayer != null && !mediaPlayer.isPlaying() )
			{
				mediaPlayer.start();
			}
			
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		
	}
	
	public void stopMusic( @RawRes final int soundResourceId )
	{
		
		MediaPlayer mediaPlayer = mediaPlayers.get( soundResourceId );
		
		if ( mediaPlayer != null )
		{
			// Removing the entry makes the next playMusic create a fresh player and makes
			// isMusicCompleted return true.
			mediaPlayer.stop();
			mediaPlayer.release();
			
			mediaPlayers.remove( soundResourceId );
		}
		
	}
	
	public void releaseAllMusics()
	{
		
		try
		{
			
			List< Integer > soundResourcesToRemove;
			soundResourcesToRemove = new ArrayList<>();
			
			for ( Map.Entry< Integer, MediaPlayer > entry : mediaPlayers.entrySet() )
			{
				
				MediaPlayer mediaPlayer = entry.getValue();
				
				int soundResource = entry.getKey();
				
				// Only players that are currently playing are released here. Paused or finished
				// ones stay cached, and release() frees them afterwards.
				if ( mediaPlayer != null && mediaPlayer.isPlaying() )
				{
					try
					{
						
						mediaPlayer.stop();
						mediaPlayer.release();
						
						soundResourcesToRemove.add( soundResource );
						
					}
					catch ( IllegalStateException e )
					{
						e.printStackTrace();
					}
				}
				
			}
			
			// Removal happens in a second loop because removing from the map while iterating its
			// entrySet would throw ConcurrentModificationException.
			for ( Integer soundResourceId : soundResourcesToRemove )
			{
				
				try
				{
					mediaPlayers.remove( soundResourceId );
				}
				catch ( Exception e )
				{
					e.printStackTrace();
				}
				
			}
			
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		
	}
	
	public boolean isMusicCompleted( @RawRes int soundResourceId )
	{
		
		try
		{
			// Returns true only when no player is cached. A finished non-looping player stays
			// cached, so this reports false until it is stopped or released.
			return mediaPlayers.get( soundResourceId ) != null ? false : true;
		}
		catch ( Exception e )
		{
			
			e.printStackTrace();
			
			return true;
			
		}
		
	}
	
	public void playSoundEffect( @RawRes final int soundResourceId, final boolean isLooping )
	{
		
		if ( !isApplicationUp() )
		{
			return;
		}
		
		if ( !isAllSoundAllowed() )
		{
			return;
		}
		
		try
		{
			
			// The resource is loaded on every call, even when repeated, and sampleIds then points
			// to the newest sample.
			int sampleId = soundPool.load( NinjaApp.getAppContext(), soundResourceId, PRIORITY );
			
			sampleIds.put( soundResourceId, sampleId );
			loops.put( sampleId, isLooping );
			
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		
	}
	
	public void pauseSoundEffect( @RawRes int soundResourceId )
	{
		
		int sampleId = sampleIds.get( soundResourceId, 0 );
		
		if ( sampleId > 0 )
		{
			// If the load has not completed yet, no stream id is recorded and 0 is passed.
			soundPool.pause( playedStreams.get( sampleId, 0 ) );
		}
		
	}
	
	public void resumeSoundEffect( @RawRes int soundResourceId )
	{
		
		if ( !isApplicationUp() )
		{
			return;
		}
		
		if ( !isAllSoundAllowed() )
		{
			return;
		}
		
		int sampleId = sampleIds.get( soundResourceId, 0 );
		
		if ( sampleId > 0 )
		{
			soundPool.resume( playedStreams.get( sampleId, 0 ) );
		}
		
	}
	
	public void releaseSoundEffects()
	{
		
		try
		{
			
			if ( soundPool != null )
			{
				// The new pool has no loaded samples, while sampleIds, loops and playedStreams
				// keep the old ids until release() clears them.
				soundPool.release();
				soundPool = null;
			}
			
			initSoundPool();
			
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		
	}
	
	public void release()
	{
		
		try
		{
			
			releaseAllMusics();
			releaseSoundEffects();
			
			sampleIds.clear();
			loops.clear();
			playedStreams.clear();
			
			// The players still cached here are the ones releaseAllMusics left because they were
			// not playing.
			for ( MediaPlayer mediaPlayer : mediaPlayers.values() )
			{
				if ( mediaPlayer != null )
				{
					mediaPlayer.release();
				}
			}
			
			mediaPlayers.clear();
			
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		
	}
	
	private boolean isApplicationUp()
	{
		
		try
		{
			return NinjaApp.isApplicationUp();
		}
		catch ( Exception e )
		{
			
			e.printStackTrace();
			
			// A failure counts as the app not being up, so sound stays silent.
			return false;
			
		}
		
	}
	
	private boolean isAllSoundAllowed()
	{
		
		try
		{
			
			boolean isAllSoundAllowed = PreferenceHandler.isAllSoundAllowed( NinjaApp.getAppContext() );
			
			return isAllSoundAllowed;
			
		}
		catch ( Exception e )
		{
			
			e.printStackTrace();
			
			// A preference read failure counts as sound being disabled.
			return false;
			
		}
		
	}
	
	public static MediaHelper getInstance()
	{
		
		// Created on the first call, and that constructor builds the SoundPool.
		if ( instance == null )
		{
			instance = new MediaHelper();
		}
		
		return instance;
		
	}
	
}
