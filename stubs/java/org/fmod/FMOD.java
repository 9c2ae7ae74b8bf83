package org.fmod;

import android.content.Context;

/**
 * Stand-in for FMOD's Java side (org.fmod.FMOD from the FMOD Android libraries, not served by a
 * registry), which hands the context to the native sound device before it starts. The native
 * stand-ins in stubs/native play nothing and read no context, so init does nothing.
 */
public class FMOD {

	public static void init(Context context) {
	}
}
