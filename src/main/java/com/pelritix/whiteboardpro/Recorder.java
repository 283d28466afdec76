/*
 * Records the microphone to a WAV file as mono 16-bit audio at 44100 Hz. startRecording starts a
 * thread that copies samples into the file while the flag holds. stopRecording clears the flag and
 * waits for that thread to write the real sizes into the header, then releases the recorder, so
 * the calls must come in that order.
 */
package com.pelritix.whiteboardpro;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class Recorder
{
	private static final int RATE = 44100;
	
	// Variables
	private AudioRecord audio;
	private Thread thread;
	/**
	 * Volatile so that the worker thread sees the stop request.
	 */
	private volatile boolean recording;
	private long startTime;
	
	public boolean isRecording()
	{
		return recording;
	}
	public long getStartTime()
	{
		return startTime;
	}
	public void startRecording(final File file)
	{
		final int size = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		audio = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, size);
		audio.startRecording();
		recording = true;
		startTime = System.currentTimeMillis();
		
		// The microphone is read on its own thread; the header is written first with empty sizes
		// and rewritten once recording stops.
		thread = new Thread()
		{
			public void run()
			{
				try
				{
					RandomAccessFile out = new RandomAccessFile(file, "rw");
					// Truncating first keeps the tail of an older, longer file out of the new
					// recording.
					out.setLength(0);
					out.write(header(0));
					byte[] buffer = new byte[size];
					while(recording)
					{
						int read = audio.read(buffer, 0, size);
						if(read > 0)
							out.write(buffer, 0, read);
					}
					out.seek(0);
					// The 44 header bytes are left out, so an 88244-byte file holds 88200 sample
					// bytes, which is one second of audio.
					out.write(header((int) out.length() - 44));
					out.close();
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
			}
		};
		thread.start();
	}
	public void stopRecording()
	{
		recording = false;
		try
		{
			// Joining first means no read runs on the recorder after it is stopped and released.
			thread.join();
		}
		catch(InterruptedException e)
		{
			e.printStackTrace();
		}
		audio.stop();
		audio.release();
	}
	// 44-byte WAV header for mono 16-bit PCM holding length bytes of samples.
	private static byte[] header(int length)
	{
		ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(36 + length).put("WAVE".getBytes());
		b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1);
		b.putInt(RATE).putInt(RATE * 2).putShort((short) 2).putShort((short) 16);
		b.put("data".getBytes()).putInt(length);
		return b.array();
	}
}
