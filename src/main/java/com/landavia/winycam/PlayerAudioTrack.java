/*
 * Plays 16-bit stereo PCM that native code hands over in chunks, using an Android AudioTrack fed
 * by a background thread. The native side is set up by audioInit. startAudioTrack creates and
 * starts the track, then starts a thread that polls native code for data and writes it.
 * stopAudioTrack aborts and joins that thread before stopping and releasing the track, so the
 * thread has exited first. The caller and the thread share the track field and two volatile flags.
 */
package com.landavia.winycam;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class PlayerAudioTrack {

    public void audioInit()
    {
        nativeAudioInit();
    }

    public void audioDeInit()
    {
        // Stopping first joins the thread, so it no longer calls nativeAudioGetData once native
        // deinit runs.
        stopAudioTrack();
        nativeAudioDeInit();
    }

    /**
     * Does nothing while a track exists, so a second call with another rate keeps the first rate.
     * The buffer size is the platform minimum for this rate and format.
     */
    public void startAudioTrack(int sample_rate)
    {
        if (null == mAudioTrack)
        {
            int minBufferSize = AudioTrack.getMinBufferSize(sample_rate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);

            mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sample_rate, AudioFormat.CHANNEL_OUT_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT, minBufferSize,
                    AudioTrack.MODE_STREAM);

            mAudioTrack.play();

            mAudioThread = new AudioThread();
            mAudioThread.start();
        }
    }

    public void stopAudioTrack()
    {
        if (null != mAudioThread)
        {
            mAudioThread.abort();
            try {
                mAudioThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mAudioThread = null;
        }

        if (null != mAudioTrack)
        {
            mAudioTrack.stop();
            mAudioTrack.release();
            mAudioTrack = null;
        }
    }

    /**
     * Only sets a flag that the thread reads inside its write loop, so the discard waits for the
     * next chunk that arrives; with no thread running it does nothing.
     */
    public void flush()
    {
        if (null != mAudioThread)
        {
            mAudioThread.flush();
        }
    }

    protected class AudioThread extends Thread{
        /**
         * Volatile so flags set from the caller's thread are seen by the loop without locking.
         */
        private volatile boolean mbAbort = false;
        private volatile boolean mbFlush = false;

        @Override
        public void run() {
            while(!mbAbort)
            {
                // play anything we got
                if (null != mAudioTrack)
                {
                    byte[] peace_of_audio_data_buffer = nativeAudioGetData();

                    // Null means no data is ready yet, so the thread polls again every 10 ms
                    // rather than spinning.
                    if (peace_of_audio_data_buffer == null)
                    {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        continue;
                    }

                    int length_to_write = peace_of_audio_data_buffer.length;
                    int length_writed = 0;
                    while ((length_to_write > 0) && (mAudioTrack != null))
                    {
                        if (mbFlush)
                        {
                            // flush acts only on a paused or stopped track
                            mAudioTrack.pause();
                            mAudioTrack.flush();
                            mAudioTrack.play();
                            mbFlush = false;
                            // Breaking drops the rest of the current chunk along with the queued
                            // audio; clearing the flag lets the next chunk play normally.
                            break;
                        }
                        // Write may queue fewer bytes than asked, so the offset advances by the
                        // count returned and the loop writes the rest from there. An error drops
                        // the rest of this chunk.
                        int length = mAudioTrack.write(peace_of_audio_data_buffer, length_writed , length_to_write);
                        if (length < 0) break;
                        // For example, with a 4096-byte chunk and a write that returns 1024, the
                        // offset becomes 1024 and 3072 bytes remain for the next pass.
                        length_writed += length;
                        length_to_write = peace_of_audio_data_buffer.length - length_writed;

                    }
                }
            }
        }

        public void abort()
        {
            mbAbort = true;
        }

        public void  flush ()
        {
            mbFlush = true;
        }
    }

    private native void      	nativeAudioInit();
    private native void		nativeAudioDeInit();
    private native byte[] 	nativeAudioGetData();

    /**
     * Both fields are set together in startAudioTrack and cleared in stopAudioTrack.
     */
    private AudioThread mAudioThread;
    private AudioTrack mAudioTrack;
}
