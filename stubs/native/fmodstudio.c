/*
 * Stand-in for libfmodstudio, the FMOD Studio sound library. MediaManager only loads it before
 * libaudio; the calls go through libaudio's stand-in, so this library holds nothing.
 */
typedef int fmodstudio_stand_in;
