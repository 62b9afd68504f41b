/*
 * Opens a file with MediaExtractor, reads the first track's format and passes its compressed
 * samples to a C2OMXAudioCodec decoder. If the format carries csd-0, those bytes are copied into
 * the codec's config buffer before InitMP3, which then builds an AAC decoder instead of an MP3
 * one.
 */
package com.mirirex.mp3trueedit.c2omxaudiocodec;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import java.nio.ByteBuffer;

public class C2PlayFile
{
	public final String LOG_TAG = "C2PlayFile";
	
    protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Same hex rendering as C2OMXAudioCodec.bytesToHex.
     */
    public static String bytesToHex(byte[] bytes, int buf_size) {
        char[] hexChars = new char[buf_size * 2];
        for ( int j = 0; j < buf_size; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

	// encoder/decoder
	C2OMXAudioCodec c2codec;
	
	//format of audio file
	String mime;
	int sampleRate = 0, channels = 0, bitrate = 0;
	long duration = 0;
	MediaFormat format = null; // audio track format
	
	public C2PlayFile() {
		c2codec = new C2OMXAudioCodec();
	}
	
	/**
	 * Only track 0 is read and selected; if the first track is not audio the file is rejected, and
	 * no other track is searched.
	 */
	void PlayAudioFile(String path_and_name) {
		
	    MediaExtractor extractor = new MediaExtractor();
	    boolean ADTSPacket = false;

	  try {
	      extractor.setDataSource(path_and_name);
	  } catch (Exception e) {
	      Log.e(LOG_TAG, "exception:" + e.getMessage());
	      extractor.release();
	      return;
	  }
	    
	    // Read track header
	  try {
	  	format = extractor.getTrackFormat(0);
	    mime = format.getString(MediaFormat.KEY_MIME);
	    sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
	    channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
	    duration = format.containsKey(MediaFormat.KEY_DURATION) ? format.getLong(MediaFormat.KEY_DURATION) : 0;
	    bitrate = 0;
	    
	    // Copied with absolute get(j), which leaves aacBuffer's position alone; the capacity, not
	    // the remaining byte count, sets the length.
	    ByteBuffer aacBuffer = format.getByteBuffer("csd-0");
	    if (aacBuffer != null)
	    {
	    	ADTSPacket = true;
	    	byte[] aacConfigBuffer = c2codec.getAacConfigBuffer(aacBuffer.capacity());
	    	for ( int j = 0; j < aacBuffer.capacity(); ++j )
	    		aacConfigBuffer[j] = aacBuffer.get(j); 
	    }
	  } catch (Exception e) {
		  Log.e(LOG_TAG, "Reading format parameters exception:" + e.getMessage());
	  }
	    // Only play audio tracks
	    if (null == format || !mime.startsWith("audio/")) {
	        Log.d(LOG_TAG, "Unknown file format: " + path_and_name);
	        extractor.release();
	        return;
	    }
	    
	    Log.d(LOG_TAG, "Track info: mime:" + mime + " sampleRate:" + sampleRate + " channels:" +
	                    channels + " bitrate:" + bitrate + " duration:" + duration);
	    
	    extractor.selectTrack(0);
	    
		// A frame of 1024 samples for AAC or 1152 for MP3 sets frameTime and bytesPerFrame,
		// assuming 16-bit samples; a false return releases the extractor and ends playback.
		if ( !c2codec.InitMP3(channels, 16, sampleRate, ADTSPacket ? 1024 : 1152, 0, 
				0, 0, 1.0, 0, 0, false) ) {
			extractor.release();
			return;
		}
	    
	    final int BUFFSIZE = 64 * 1024;
	    // 1152*2*32*2 = 147456 bytes of room for the PCM a single decodeMP3 call may drain.
	    final int OUTSIZE = 1152 * 2 * 32 * 2;
		byte[] b = new byte[OUTSIZE];
		int[] done = new int[1];
	  
	    ByteBuffer srcBuf = ByteBuffer.allocate(BUFFSIZE);
	    
	  	int bytesRead = 0;
	    long numFrames = 0;
	    int loop = 5;
	    // At most 20 samples are fed. After that, or once the track runs out, empty frames flush
	    // the decoder. loop drops for each call that yields no PCM, so five such calls end
	    // playback, and a -1 from decodeMP3 ends it at once.
	    while ( loop > 0 )
	    {
    	    // A negative read marks the end of the track; bytesRead then stays negative and no
    	    // further reads happen.
    	    if ( bytesRead >= 0 )
    	    	bytesRead = extractor.readSampleData(srcBuf, 0);

        	done[0] = 0;

        	if ( bytesRead > 0 && numFrames < 20 ) {
        		numFrames++;
        		if ( c2codec.decodeMP3(srcBuf.array(), bytesRead, b, OUTSIZE, done ) < 0 )
        			break;
    		    extractor.advance();
    	    } else  {
        		if ( c2codec.decodeMP3(null, 0, b, OUTSIZE, done) < 0 )
        			break;
        	}
        		
    		if ( done[0] == 0 )
       			loop--;
	    }
	    	
    	Log.d(LOG_TAG, "total frames decoded = " + numFrames); 

		c2codec.ExitMP3();
		extractor.release();
	}
}
