// Stand-in for the Siemens phone's own API (com.siemens.mp.game): the speaker is not rebuilt,
// play() writes one line saying what it would play.
package com.siemens.mp.game;

public class Melody
{
	private String notes;
	private int bpm;

	Melody(String notes, int bpm)
	{
		this.notes = notes;
		this.bpm = bpm;
	}

	public void play()
	{
		System.out.println("Melody:" + notes + " at " + bpm + " bpm");
	}
}
