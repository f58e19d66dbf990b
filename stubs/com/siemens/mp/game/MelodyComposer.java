// Stand-in for the Siemens phone's own API (com.siemens.mp.game), which no registry serves:
// it keeps the tempo and the notes appended since the last reset.
package com.siemens.mp.game;

public class MelodyComposer
{
	private int bpm;
	private String notes = "";

	public void setBPM(int bpm)
	{
		this.bpm = bpm;
	}

	public void appendNote(int note, int length)
	{
		notes += " " + note + "/" + length;
	}

	public Melody getMelody()
	{
		return new Melody(notes, bpm);
	}

	public void resetMelody()
	{
		notes = "";
	}
}
