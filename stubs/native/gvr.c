/*
 * Stand-in for the Google VR NDK's native library libgvr.so, which can't be had here. The app
 * only loads it; nothing in it is called.
 */
