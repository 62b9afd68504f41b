/*
 * Checks C2OMXAudioCodec's MP3 and AAC decoding, its AAC encoding into ADTS packets and its codec
 * listing, and C2PlayFile's logging, against Robolectric's shadow MediaCodec, MediaCodecList and
 * MediaExtractor. deviceCodec builds a fake device codec whose output is predictable byte for
 * byte. It also records each format the codec is configured with in 'configured', so tests can
 * check both the bytes that come back and the format that was asked for. Encoder tests that could
 * block run through encode(), so a hang fails the test instead of stalling it.
 */
package com.mirirex.mp3trueedit.c2omxaudiocodec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class C2OMXAudioCodecTest
{
	/**
	 * JUnit makes a new instance for each test, so this list starts empty and index 0 is the
	 * test's first configure.
	 */
	private final List<MediaFormat> configured = new ArrayList<>();

	/** A device codec that reads 16-bit samples and puts each out in 'channels' channels;
	    the formats it is configured with are kept in 'configured'. */
	private ShadowMediaCodec.CodecConfig deviceCodec(int channels)
	{
		// Input buffers hold 4096 bytes and output buffers 4096 * channels, enough for every
		// sample written once per channel.
		return new ShadowMediaCodec.CodecConfig(4096, 4096 * channels, new ShadowMediaCodec.CodecConfig.Codec() {
			@Override
			public void process(ByteBuffer in, ByteBuffer out) {
				// Each 2-byte sample is repeated as is: {1,2,3,4} in 2 channels gives
				// {1,2,1,2,3,4,3,4}, and a trailing odd byte is dropped.
				while (in.remaining() >= 2) {
					short sample = in.getShort();
					for (int c = 0; c < channels; c++)
						out.putShort(sample);
				}
			}

			@Override
			public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
				// The output format then reports 'channels' channels whatever was asked for, which
				// the mono test relies on.
				format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channels);
				configured.add(format);
			}
		});
	}

	private static byte[] decode(C2OMXAudioCodec codec, byte[] frame)
	{
		byte[] pcm = new byte[65536];
		int[] done = codec.getDoneBuffer();
		// decodeMP3 returns 0 on success and puts the count of bytes written in done[0]; a null
		// frame is passed with length 0.
		assertEquals(0, codec.decodeMP3(frame, frame == null ? 0 : frame.length, pcm, pcm.length, done));
		return Arrays.copyOf(pcm, done[0]);
	}

	// Decode MP3 or AAC

	@Test
	public void decodesMp3FramesUntilAnEmptyFrame()
	{
		ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_MPEG, deviceCodec(2));
		C2OMXAudioCodec codec = new C2OMXAudioCodec();
		assertTrue(codec.InitMP3(2, 16, 44100, 1152, 0, 0, 0, 1.0, 0, 0, false));

		assertArrayEquals(new byte[] { 1, 2, 1, 2, 3, 4, 3, 4 }, decode(codec, new byte[] { 1, 2, 3, 4 }));
		assertArrayEquals(new byte[] { 5, 6, 5, 6 }, decode(codec, new byte[] { 5, 6 }));
		// A null frame ends the stream, and later frames give no output, as the next line shows.
		decode(codec, null);
		assertArrayEquals(new byte[0], decode(codec, new byte[] { 7, 8 }));
		codec.ExitMP3();
	}

	@Test
	public void monoSourceDecodedAsStereoKeepsOneChannel()
	{
		ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_MPEG, deviceCodec(2));
		C2OMXAudioCodec codec = new C2OMXAudioCodec();
		// With 1 as the first argument, the codec keeps one channel of the device's stereo output:
		// {1,2,3,4,5,6} comes out of the device as {1,2,1,2,3,4,3,4,5,6,5,6}, and every other
		// sample is kept.
		codec.InitMP3(1, 16, 22050, 576, 0, 0, 0, 1.0, 0, 0, false);

		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6 }, decode(codec, new byte[] { 1, 2, 3, 4, 5, 6 }));
	}

	@Test
	public void filledAacConfigBufferSelectsTheAacDecoder()
	{
		ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_MPEG, deviceCodec(2));
		ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, deviceCodec(2));
		C2OMXAudioCodec codec = new C2OMXAudioCodec();
		// Filling the config buffer before InitMP3 makes it configure the AAC decoder instead,
		// with these two bytes as csd-0 and is-adts set to 1.
		byte[] config = codec.getAacConfigBuffer(2);
		config[0] = 0x12;
		config[1] = 0x10;
		codec.InitMP3(2, 16, 44100, 1024, 0, 0, 0, 1.0, 0, 0, false);

		MediaFormat format = configured.get(0);
		assertEquals(MediaFormat.MIMETYPE_AUDIO_AAC, format.getString(MediaFormat.KEY_MIME));
		assertEquals(ByteBuffer.wrap(new byte[] { 0x12, 0x10 }), format.getByteBuffer("csd-0"));
		assertEquals(1, format.getInteger("is-adts"));
	}

	// Encode AAC

	/** Encodes on another thread, so that an encoder that hangs fails the test. */
	private static int encode(C2OMXAudioCodec codec, byte[] pcm, byte[] adts, int maxLen, int[] done) throws Exception
	{
		// The daemon thread cannot keep the JVM alive if encodeMP3 hangs, and get throws
		// TimeoutException after 10 seconds, which fails the test.
		FutureTask<Integer> task = new FutureTask<>(() -> codec.encodeMP3(pcm, pcm.length, adts, maxLen, done));
		Thread thread = new Thread(task);
		thread.setDaemon(true);
		thread.start();
		return task.get(10, TimeUnit.SECONDS);
	}

	@Test
	public void encodesPcmIntoAdtsPackets()
	{
		ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, deviceCodec(1));
		C2OMXAudioCodec codec = new C2OMXAudioCodec();
		// The 64 shows up in the configured format as 64000 bit/s, with the AAC LC profile.
		assertTrue(codec.InitMP3(1, 16, 48000, 1024, 0, 64, 0, 1.0, 0, 3, true));
		assertEquals(64000, configured.get(0).getInteger(MediaFormat.KEY_BIT_RATE));
		assertEquals(MediaCodecInfo.CodecProfileLevel.AACObjectLC, configured.get(0).getInteger(MediaFormat.KEY_AAC_PROFILE));

		// The 1-channel device codec passes samples through unchanged, so the payload is the PCM
		// itself; pcm[0] = 42 would show any shift.
		byte[] pcm = new byte[2994];
		pcm[0] = 42;
		byte[] adts = new byte[8192];
		int[] done = new int[1];
		assertEquals(0, codec.encodeMP3(pcm, pcm.length, adts, adts.length, done));

		// one packet of 3001 bytes: AAC LC, sampling index 3, 1 channel
		assertEquals(3001, done[0]);
		// The 13-bit ADTS frame length spread over bytes 3 to 5 holds 3001: the 7-byte header plus
		// 2994 bytes of payload.
		assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xF9, 0x4C, 0x41, 0x77, 0x3F, (byte) 0xFC },
				Arrays.copyOf(adts, 7));
		assertArrayEquals(pcm, Arrays.copyOfRange(adts, 7, 3001));
	}

	@Test
	public void emptyPcmFlushesTheLastPacketAndEndsTheStream() throws Exception
	{
		// an encoder that hands each buffer out with the next one, the last at end of stream
		ByteBuffer held = ByteBuffer.allocate(4096);
		// On the first call held is empty, so flip() gives limit 0 and the first output is empty.
		ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> {
			out.put(held.flip());
			held.clear().put(in);
		}));
		C2OMXAudioCodec codec = new C2OMXAudioCodec();
		codec.InitMP3(1, 16, 48000, 1024, 0, 64, 0, 1.0, 0, 3, true);
		byte[] adts = new byte[8192];
		int[] done = new int[1];

		encode(codec, new byte[] { 1, 2 }, adts, adts.length, done);
		assertEquals(0, done[0]);
		// Empty PCM ends the stream, and the held {1,2} comes out behind a 7-byte header: 7 + 2 =
		// 9.
		encode(codec, new byte[0], adts, adts.length, done);
		assertEquals(9, done[0]);
		assertArrayEquals(new byte[] { 1, 2 }, Arrays.copyOfRange(adts, 7, 9));
		// After the end of stream, more PCM returns 0 with nothing written.
		assertEquals(0, encode(codec, new byte[] { 3, 4 }, adts, adts.length, done));
		assertEquals(0, done[0]);
	}

	@Test
	public void tooSmallOutputFailsAndLeavesTheEncoderUsable() throws Exception
	{
		ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, deviceCodec(1));
		C2OMXAudioCodec codec = new C2OMXAudioCodec();
		codec.InitMP3(1, 16, 48000, 1024, 0, 64, 0, 1.0, 0, 3, true);
		byte[] adts = new byte[8192];
		int[] done = new int[1];

		// 40960 bytes of PCM cannot fit in 100 bytes of output, so encodeMP3 returns -1.
		assertEquals(-1, encode(codec, new byte[10 * 4096], adts, 100, done));
		assertEquals(0, encode(codec, new byte[2994], adts, adts.length, done));
		// Exactly one 3001-byte packet comes out, so nothing of the failed call's input comes out
		// with it.
		assertEquals(3001, done[0]);
	}

	// List codecs

	@Test
	public void listsTheDevicesCodecsAndTheirTypes()
	{
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.android.mp3.decoder")
				.setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
						.setMediaFormat(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_MPEG, 44100, 2))
						.build())
				.build());

		// Each codec is numbered and followed by its name, its type and a trailing space, and the
		// list ends in a blank line.
		assertEquals("1. c2.android.mp3.decoder audio/mpeg \n\n", C2OMXAudioCodec.listCodecs());
	}

	// Play a file

	private static List<String> logs()
	{
		List<String> messages = new ArrayList<>();
		// Only the C2PlayFile tag is read, although ShadowLog keeps messages of every tag.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("C2PlayFile"))
			messages.add(item.msg);
		return messages;
	}

	@Test
	public void playDecodesTheFilesFirstFrames()
	{
		ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_MPEG, deviceCodec(2));
		MediaFormat track = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_MPEG, 44100, 2);
		track.setLong(MediaFormat.KEY_DURATION, 26122L);
		// The extractor serves 1000 zero bytes for this path, and the log counts them as one
		// decoded frame.
		ShadowMediaExtractor.addTrack(DataSource.toDataSource("/sdcard/song.mp3"), track, new byte[1000]);

		new C2PlayFile().PlayAudioFile("/sdcard/song.mp3");

		assertEquals(Arrays.asList("Track info: mime:audio/mpeg sampleRate:44100 channels:2 bitrate:0 duration:26122",
				"total frames decoded = 1"), logs());
	}

	@Test
	public void playEndsQuietlyOnAFileItCannotRead()
	{
		// No track is registered for this path, so PlayAudioFile logs the path as an unknown
		// format and returns without throwing.
		new C2PlayFile().PlayAudioFile("/sdcard/missing.mp3");

		assertEquals("Unknown file format: /sdcard/missing.mp3", logs().get(logs().size() - 1));
	}
}
