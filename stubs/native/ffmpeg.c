/*
 * Stand-in for the five ffmpeg libraries MainActivity loads (avutil-54, swresample-1, avcodec-56,
 * avformat-56, swscale-3). The app calls none of their functions itself, so each is built from
 * this empty file only so that System.loadLibrary finds it.
 */
