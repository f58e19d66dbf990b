// Stand-in for the Siemens phone's own API (com.siemens.mp.game): the vibrator is not rebuilt,
// it writes one line saying how long it would vibrate.
package com.siemens.mp.game;

public class Vibrator
{
	public static void triggerVibrator(int duration)
	{
		System.out.println("Vibrator: " + duration + " ms");
	}
}
