/*
 * Stand-in for libfmod, the FMOD low-level sound library. MediaManager only loads it before
 * libaudio; the calls go through libaudio's stand-in, so this library holds nothing.
 */
typedef int fmod_stand_in;
