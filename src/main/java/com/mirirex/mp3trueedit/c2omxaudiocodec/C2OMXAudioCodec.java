/*
 * Wraps one Android MediaCodec to decode MP3 or ADTS AAC frames into 16-bit PCM, or to encode PCM
 * into AAC packets that each get a 7-byte ADTS header. InitMP3 must run first: it picks and starts
 * the codec and derives per-frame timing and size. decodeMP3 or encodeMP3 is then called
 * repeatedly with one chunk at a time, and ExitMP3 releases the codec. Callers get reusable arrays
 * through the get*Buffer methods. Filling a config array from getAacConfigBuffer before InitMP3
 * switches decoding from MP3 to AAC. End-of-stream flags, timestamps and stall counters are fields
 * shared across calls, so one instance serves one stream.
 */
package com.mirirex.mp3trueedit.c2omxaudiocodec;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.util.Log;

import java.nio.ByteBuffer;

public class C2OMXAudioCodec
{
    public static final String LOG_TAG = "C2OMXAudioCodec";
   
    /**
     * Set by InitMP3 to the MIME type the codec was created for.
     */
    String mime; 

    /**
     * Filled after codec.start(); the indices returned by dequeueInputBuffer and
     * dequeueOutputBuffer point into these arrays, and the output array is fetched again on
     * INFO_OUTPUT_BUFFERS_CHANGED.
     */
    private ByteBuffer[] codecInputBuffers;
    private ByteBuffer[] codecOutputBuffers;
    private MediaCodec codec;
    
    /**
     * Set by stop() or ExitMP3; once true, decodeMP3 and encodeMP3 neither queue input nor drain
     * output.
     */
    private boolean stop = false;            	// Player need to be stopped  
    
    int sampleRate = 0;							// Samplerate of audio file
    int in_channels = 0;						// Input channels of audio file
    /**
     * Read on INFO_OUTPUT_FORMAT_CHANGED and 0 until then, so the mono compaction in decodeMP3
     * only applies after that event.
     */
    int out_channels = 0;						// Output channels reported by the codec
    
	int m_freqIndex = 0;						// Index to look up sampling frequency used by encoder. To write Audio access unit header.
	int bitrate = 0;
    /**
     * presentationTimeUs grows by frameTime for every queued input buffer, empty end-of-stream
     * buffers included; frameNum counts non-empty frames passed to decodeMP3.
     */
    long presentationTimeUs = 0,
    	frameTime = 0, duration = 0,
    	frameNum = 0;
    
    /**
     * Multiples used below: x20 waits 5 s for an input buffer, x4 waits 1 s for output.
     */
    final long kTimeOutUs = 250000;				// timeout step of 0.25 seconds
    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    boolean sawInputEOS = false;			
    boolean sawOutputEOS = false;
    boolean outputFormatChangedFound = false;
    /**
     * noOutputCounter counts calls that offered input while no non-empty output arrived; at
     * noOutputCounterLimit (10) input stops being queued until some output resets it to 0.
     */
    int noOutputCounter = 0;
    int noOutputCounterLimit = 10;
    /**
     * Counts non-empty inputs queued, capped at 10.
     */
    int noInputFramesQueued = 0;
    
    
    enum bitrate_mode
    {
    	BR_MODE_UNKNOWN,
    	BR_MODE_VBR,
    	BR_MODE_CBR,
    	BR_MODE_ABR,
    };
    
    /**
     * Only sets the flag; the codec stays allocated until ExitMP3.
     */
    public void stop() 
    {
        stop = true;
    }
    
    /**
     * Creates and starts an AAC encoder, or an AAC (when an AAC config buffer is set) or MP3 decoder.
     *
     * @param inp_channels number of input channels
     * @param bitsPerChannel bits per sample
     * @param samplerate sample rate in Hz
     * @param frame_len samples per frame
     * @param mode unused
     * @param bitrate encoder bitrate in kbit/s
     * @param flag unused
     * @param quality unused
     * @param energy unused
     * @param m_freqIndex sampling frequency index written to ADTS headers
     * @param encoder true to create an encoder, false for a decoder
     * @return true if the codec was started
     */
    public boolean InitMP3(int inp_channels, int bitsPerChannel, int samplerate, int frame_len,
    		int mode, int bitrate, int flag, double quality,int energy, int m_freqIndex, boolean encoder)
    {
    	boolean success = true;
        MediaFormat format = null;
        try{
        	
        	this.in_channels = inp_channels;
        	this.m_freqIndex = m_freqIndex;
        	if ( encoder ) {
        		
     		   mime = MediaFormat.MIMETYPE_AUDIO_AAC;

        		format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 
    					samplerate, inp_channels);
    	            
        		// bitrate arrives in kbit/s and MediaFormat expects bit/s, so 128 becomes 128000.
        		format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate * 1000);

    	         	format.setInteger(
                            MediaFormat.KEY_AAC_PROFILE,
                            MediaCodecInfo.CodecProfileLevel.AACObjectLC);

    	         	codec = MediaCodec.createEncoderByType(mime);
    	         	codec.configure(format, null /* surface */, null /* crypto */,  
    	         		MediaCodec.CONFIGURE_FLAG_ENCODE);
    	         	
        	}
        	else
        	{
        		// The AAC branch depends on getAacConfigBuffer having been called before this;
        		// otherwise the MP3 decoder is built.
        		if (aacConfigBuffer != null)
        		{
        			 mime = MediaFormat.MIMETYPE_AUDIO_AAC;
        			 format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 
        					 					samplerate, inp_channels);
        			 
        			 // Copies the config into a fresh buffer and rewinds it so csd-0 is read from
        			 // position 0; after put() the position would sit at the end.
        			 ByteBuffer bb = ByteBuffer.allocate(aacConfigBuffer.length);
        			 
        			 bb.put(aacConfigBuffer);
        			 bb.rewind();

        	         format.setByteBuffer("csd-0", bb);
        	         // Declares the compressed input to be ADTS-framed AAC.
        	         format.setInteger(MediaFormat.KEY_IS_ADTS, 1);
        	         
        	         codec = MediaCodec.createDecoderByType(mime);

        		}
        		else
        		{
        			mime = MediaFormat.MIMETYPE_AUDIO_MPEG;
        			format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_MPEG, 
        					 	samplerate, inp_channels);
		            codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_MPEG);
        		}
        		codec.configure(format, null /* surface */, null /* crypto */, 0);
        	}
        	
            codec.start(); 
            codecInputBuffers = codec.getInputBuffers();
            codecOutputBuffers = codec.getOutputBuffers();

            // Frame duration in microseconds, used to advance presentationTimeUs: 1152 samples at
            // 44100 Hz give 1152*1000000/44100 = 26122. The long literal keeps larger frame
            // lengths from overflowing int, and a samplerate of 0 throws here, so InitMP3 returns
            // false.
            frameTime = frame_len * 1000000L / samplerate;
            
            // PCM bytes per frame: 16 bits, 1152 samples and 2 channels give 2*1152*2 = 4608;
            // bitsPerChannel/8 is integer division, so values below 8 give 0.
            bytesPerFrame = bitsPerChannel/8 * frame_len * inp_channels;
            
            success = true;
        }
        catch(Exception e){
			success = false;
        }    
    
        return success;
    }
    
    private byte[] transferInputBuffer = null;
	/**
	 * Allocated on the first call only; later calls ignore buf_size and return the same array, so
	 * the first size requested is kept.
	 */
	public byte[] getInputBuffer(int buf_size)
    {
    	if ( transferInputBuffer == null )
    	{
    		transferInputBuffer = new byte[buf_size];
    	}
    	return transferInputBuffer;
    }
	private byte[] transferOutputBuffer = null;
    /**
     * Same allocate-once rule as getInputBuffer.
     */
    public byte[] getOutputBuffer(int buf_size)
    {
    	if ( transferOutputBuffer == null )
    	{
    		transferOutputBuffer = new byte[buf_size];
    	}
    	return transferOutputBuffer;
    }
    
    private int[] doneBuffer = null;
    /**
     * Single-element array used as the out-parameter for the byte counts of decodeMP3 and
     * encodeMP3.
     */
    public int[] getDoneBuffer()
    {
    	if ( doneBuffer == null )
    	{
    		doneBuffer = new int[1];
    	}
    	return doneBuffer;
    }
    
    private byte[] aacConfigBuffer = null;
    /**
     * Becomes non-null on the first call, which is what makes InitMP3 build an AAC decoder; the
     * caller fills it with the codec-specific data bytes.
     */
    public byte[] getAacConfigBuffer(int buf_size)
    {
    	if ( aacConfigBuffer == null )
    	{
    		aacConfigBuffer = new byte[buf_size];
    	}
    	return aacConfigBuffer;
    }
    
    protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Writes two uppercase hex characters per byte, high nibble first, for the first buf_size
     * bytes, so 0x3A becomes "3A"; buf_size must not exceed bytes.length.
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
    
    int bytesPerFrame = 0;
	long totalBytesDecoded = 0,
			totalBytesExpected = 0;
	/**
	 * Queues one compressed frame (bytesRead bytes of mp3_buffer) and then drains PCM into b from
	 * offset 0, putting the byte count in done[0]. A bytesRead of 0 queues an empty end-of-stream
	 * buffer. Returns 0 on a normal end of draining and -1 on an unexpected status or when a PCM
	 * buffer does not fit in b.
	 */
	int decodeMP3(byte[] mp3_buffer, int bytesRead, byte[] b, int buf_size, int[] done)
    {
        int ret;
        int inputBufIndex = 0;
        boolean inputQueued = false;
        boolean inputUnavailable = false;

        // Reset first so that every early exit still reports zero bytes.
        done[0] = 0;
        if ( bytesRead > 0 ) ++frameNum;
        // Input is skipped after output end of stream, after stop, or after 10 calls without
        // output, but draining below still runs.
        if ( !sawOutputEOS && noOutputCounter < noOutputCounterLimit && !stop ) {
            noOutputCounter++;
            // queue the frame to the decoder; an empty frame marks the end of the stream
           	if ( bytesRead == 0)
                sawInputEOS = true;

            // Waits up to 5 s for a free input buffer; on timeout the frame is not queued and the
            // output wait below grows to 1 s.
            inputBufIndex =
                codec.dequeueInputBuffer(kTimeOutUs*20);
                
            if (inputBufIndex >= 0){
                ByteBuffer dstBuf =
                		codecInputBuffers[inputBufIndex];
	                
                dstBuf.clear();
                
                if ( bytesRead > 0 ) {
                	dstBuf.put(mp3_buffer, 0, bytesRead);
                	dstBuf.rewind();
                	// Grows by the fixed frame size per queued frame, whatever the decoder
                	// actually produces.
                	totalBytesExpected += bytesPerFrame;
                }
                
                // The buffer is queued with bytesRead as its size even when that is 0, and carries
                // the end-of-stream flag once an empty frame has been seen.
                codec.queueInputBuffer(
                        inputBufIndex,
                        0,
                        bytesRead,
                        presentationTimeUs,
                        sawInputEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);

            	if ( bytesRead > 0 && noInputFramesQueued < 10 )
            		++noInputFramesQueued;
            	presentationTimeUs += frameTime;
                inputQueued = true;
            } else {
                inputUnavailable = true;
            }
        }
	
        int outFrames = 0;
        int writeLen;
        int res;
        boolean retried = false;

        while ( true ) {
        	// Stays -1 unless the loop reaches the normal exit at the bottom.
        	ret = -1;
        	if ( !sawOutputEOS && !stop ) {
        		// wait longer when no input could be queued or more output is expected
        		long timeoutUs = 0;
        		// The timeout is 0 by default, a non-blocking poll. It is 250 ms on the retry
        		// while flushing with no output yet, and 1 s once the format is known, input went
        		// in and nothing came out. It is also 1 s whenever no input buffer was free.
        		if ( !inputUnavailable ) {
        			if ( retried && bytesRead == 0 && outFrames == 0 )
        				timeoutUs = kTimeOutUs;
        			else if ( outputFormatChangedFound && inputQueued && outFrames == 0 )
        				timeoutUs = kTimeOutUs*4;
        		} else {
        			timeoutUs = kTimeOutUs*4;
        		}

        		res = codec.dequeueOutputBuffer(info, timeoutUs);
        		if ( res >= 0 ) {
        			int outputBufIndex = res;

		        	if ( info.size > 0 )
		        		noOutputCounter = 0;

	                // Checks against the space left in b: with buf_size 147456 and 145000 bytes
	                // filled, a 4608-byte buffer is released unread and the call returns -1.
	                if (info.size > buf_size - outFrames) {
	                    codec.releaseOutputBuffer(outputBufIndex, false);
	                    break;
	                }

	                writeLen = info.size;
	
                    ByteBuffer outBuffer = codecOutputBuffers[outputBufIndex];	                    

                    // Reads from the buffer's current position; clear() resets it before the
                    // buffer goes back to the codec.
                    outBuffer.get(b, outFrames, info.size);
                    outBuffer.clear();
                    codec.releaseOutputBuffer(outputBufIndex, false);

                    // mono source decoded as stereo: keep only the first channel
                    if ( in_channels == 1 && out_channels == 2 ) {
            			// A 16-bit stereo frame is 4 bytes, and output bytes i and i+1 take the
            			// left sample at byte 2*i. For info.size 8, i=0 copies bytes 0-1 onto 0-1
            			// and i=2 copies bytes 4-5 onto 2-3, leaving 4 mono bytes. Reads always
            			// lie at or beyond writes, so no unread sample is overwritten.
            			for ( int i = 0; i < info.size / 2; i += 2 ) {
            				b[outFrames + i] = b[outFrames + 2*i];
            				b[outFrames + i+1] = b[outFrames + 2*i+1];
            			}
            			writeLen = info.size / 2;
            		}

                    outFrames+=writeLen;

                    if ( (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0 ) {
                        sawOutputEOS = true;
                    }
                    continue;
        		}
	        	
	        	// Output indices after this status refer to the newly fetched array.
	        	if ( res == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED ) {
	                codecOutputBuffers =
	                		codec.getOutputBuffers();
	                continue;
	        	}
	        	// Records the channel count the decoder actually emits; the mono check and the
	        	// longer 1 s wait both depend on it.
	        	if (res == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
	                MediaFormat outFormat = codec.getOutputFormat();
	        	    out_channels = outFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
	        	    
            		outputFormatChangedFound = true;
            		continue;
	        	}
	        	// Any other status ends the call with ret still -1.
	        	if (res != MediaCodec.INFO_TRY_AGAIN_LATER) {
	                Log.e(LOG_TAG, "dequeueOutputBuffer returned " + res);
	        		break;
	        	}

	        	// no output yet: try once more before giving up
	        	if ( outFrames <= 0 && !retried ) {
	        		retried = true;
	        		continue;
	        	}
        	}
        	ret = 0;
        	break;
        }
        done[0] = outFrames;
        
	    // Accumulates across calls; encodeMP3 adds its output to the same total.
	    totalBytesDecoded += done[0];   
        
        return ret;
    }
    
    // Writes a 7-byte ADTS header for an AAC-LC packet of packetLen bytes (header included)
	private void addADTStoPacket(byte[] packet, int byteOffset, int packetLen, int freqIdx, int chanCfg)
    {
        // fill in ADTS data
        packet[byteOffset+0] = (byte) 0xFF;
        packet[byteOffset+1] = (byte) 0xF9;
        // Byte 2 packs the profile (AACObjectLC minus 1) in the top 2 bits, the frequency index in
        // the next 4 and the high bit of the channel configuration last.
        packet[byteOffset+2] = (byte) (((MediaCodecInfo.CodecProfileLevel.AACObjectLC - 1)<<6) + (freqIdx<<2) +(chanCfg>>2));
        // The 13-bit packetLen spans bytes 3 to 5 as 2, 8 and 3 bits. For packetLen 300 that gives
        // 300>>11 = 0, (300&0x7FF)>>3 = 37, and (300&7)<<5 = 128, plus 0x1F for 159.
        packet[byteOffset+3] = (byte) (((chanCfg&3)<<6) + (packetLen>>11));
        packet[byteOffset+4] = (byte) ((packetLen&0x7FF) >> 3);
        packet[byteOffset+5] = (byte) (((packetLen&7)<<5) + 0x1F);
        packet[byteOffset+6] = (byte) 0xFC;
    }
    
    // b = PCM input, buf_size = its length in bytes.
    // b1 receives ADTS packets, done[0] = their total length in bytes.
	int encodeMP3(byte[] b, int buf_size, byte[] b1, int max_len, int[] done) {
        // Stays 0 unless a packet would overflow b1 or the codec returns an unexpected status; the
        // do-while then stops and -1 is returned.
        int ret = 0;
        int inputBufIndex = 0,
        	bytesQueued = 0, packetLen = 0, outLen = 0;
        boolean inputQueued = false;
        boolean inputUnavailable = false;
        done[0] = 0;
        
        // Each pass queues at most one input buffer of PCM, so a large b is spread over several
        // passes. Passes stop when all buf_size bytes are queued, when output ends, on stop, or
        // after 10 passes without output.
        do {
	        if ( !sawOutputEOS && noOutputCounter < noOutputCounterLimit && !stop ) {
	            noOutputCounter++;
	           	// A buf_size of 0 marks the end of input: an empty buffer goes in with the
	           	// end-of-stream flag.
	           	if ( buf_size == 0)
	                sawInputEOS = true;
	
	            inputBufIndex =
	                codec.dequeueInputBuffer(kTimeOutUs*20);
	                
	            if (inputBufIndex >= 0){
	                ByteBuffer dstBuf =
	                		codecInputBuffers[inputBufIndex];
		                
	                dstBuf.clear();
	                
	                // The chunk is bounded by the buffer's limit, which is its capacity after
	                // clear(), and by the bytes not yet queued: 10000 bytes into 8192-byte buffers
	                // go in as 8192 and then 1808.
	                int writeLen = Math.min(dstBuf.limit(), buf_size - bytesQueued);
	                if ( writeLen > 0 ) {
	                	dstBuf.put(b, bytesQueued, writeLen);
	                	dstBuf.rewind();
	                	bytesQueued += writeLen;
	                }
	                
	                codec.queueInputBuffer(
	                        inputBufIndex,
	                        0,
	                        writeLen,
	                        presentationTimeUs,
	                        sawInputEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
	                
	            	if ( buf_size > 0 && noInputFramesQueued < 10 )
	            		++noInputFramesQueued;
	            	presentationTimeUs += frameTime;
	                inputQueued = true;
	            } else {
	                inputUnavailable = true;
	            }
	        }
		
	        int outBufIndex;
	        boolean retried = false;
	        while ( !sawOutputEOS && !stop ) {
	        	// wait longer when no input could be queued or more output is expected
	        	long timeoutUs = 0;
	        	if ( !inputUnavailable ) {
	        		if ( retried && buf_size == 0 && outLen == 0 )
	        			timeoutUs = kTimeOutUs;
	        		else if ( outputFormatChangedFound && inputQueued && outLen == 0 )
	        			timeoutUs = kTimeOutUs*4;
	        	} else {
	        		timeoutUs = kTimeOutUs*4;
	        	}

	        	outBufIndex = codec.dequeueOutputBuffer(info, timeoutUs);
	        	if ( outBufIndex >= 0 ) {
		        	// Codec-config output and empty buffers are released without being copied to
		        	// b1; only audio packets are written.
		        	if ( (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0 ) {
			        	noOutputCounter = 0;
			                        
			            // A packet needs info.size plus 7 header bytes after the outLen bytes
			            // already written; on overflow it is released and dropped, and -1 is
			            // returned.
			            if (info.size + outLen + 7 > max_len){
			                Log.e(LOG_TAG, "dequeueOutputBuffer info.size (" + info.size + ") greater than outMemSize (" + max_len + ")");
			                codec.releaseOutputBuffer(outBufIndex, false);
			                ret = -1;
			                break;
			            }

			            packetLen = info.size + 7;
	                    ByteBuffer outBuffer = codecOutputBuffers[outBufIndex];	                    

	                    // The header goes at outLen and the payload right after it, so b1 holds
	                    // back-to-back ADTS packets; in_channels serves as the channel
	                    // configuration, for example 2 for stereo.
	                    addADTStoPacket(b1, outLen, packetLen, m_freqIndex, in_channels);
	                    outBuffer.get(b1, outLen + 7, info.size);
	                    outBuffer.clear();

	                    outLen += packetLen;
		        	}
		        	codec.releaseOutputBuffer(outBufIndex, false);

                    if ( (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0 ) {
                        sawOutputEOS = true;
                    }
                    continue;
	        	}

		        if ( outBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED ) {
	                codecOutputBuffers =
	                		codec.getOutputBuffers();
	                continue;
		        }
		        if ( outBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
		            MediaFormat outFormat = codec.getOutputFormat();
		            out_channels = outFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
		
		            outputFormatChangedFound = true;
		            continue;
		        }
		        // While nothing has been written yet, one extra poll is made; otherwise draining
		        // ends and the outer loop may queue more input.
		        if ( outBufIndex == MediaCodec.INFO_TRY_AGAIN_LATER ) {
		        	// no output yet: try once more before giving up
		        	if ( outLen <= 0 && !retried ) {
		        		retried = true;
		        		continue;
		        	}
		        	break;
		        }
		        Log.e(LOG_TAG, "dequeueOutputBuffer returned " + outBufIndex);
		        ret = -1;
		        break;
	        }
        } while ( ret == 0 && bytesQueued < buf_size && !sawOutputEOS && noOutputCounter < noOutputCounterLimit && !stop );
        
        done[0] = outLen;
	    // Adds to the same running total as decodeMP3.
	    totalBytesDecoded += done[0];   
	    
    return ret;
	}
    
    /**
     * Stops and releases the codec once, and later calls skip it because it is null; stop stays
     * true, so decodeMP3 and encodeMP3 make no further codec calls.
     */
    void ExitMP3() {
        
        if ( codec != null ) {
            codec.stop();
            codec.release();
            codec = null;
        }  
        
        stop = true;    
    }
    	
    /**
     * Builds a numbered text list of every codec on the device with its supported MIME types, each
     * entry shaped like "1. name audio/mpeg " and followed by a blank line.
     */
    public static String listCodecs() 
    {
    	Log.d(LOG_TAG, "listCodecs() called...");
    	String results = "";
    	int codecCount = MediaCodecList.getCodecCount(); 
    	    	
    	for ( int nI = 0; nI < codecCount; ++nI )
    	{
    	    MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(nI);
    	    String name = codecInfo.getName();
    	    String[] supportedTypes = codecInfo.getSupportedTypes();
    	    int typeCount = supportedTypes.length;
    	    String types = "";
    	    for ( int n = 0; n < typeCount; ++n )
    	    {
    	    	types += supportedTypes[n] + " ";
    	    }
    	    
    	    results += (nI + 1) + ". " + name + " " + types + "\n\n";
    	}
    	
		return results;
    }
}
