package com.bsg.siemens;

import com.siemens.mp.game.Melody;
import com.siemens.mp.game.Vibrator;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;

/**
 * The game's screen: BSMenu sets itself as commandListener and acts on the three commands.
 */
public abstract class BSCanvas extends Canvas {

	public static final Command DISPLAY_CANVAS = new Command("Game",Command.SCREEN,1),
		DISPLAY_MENU = new Command("Menu",Command.SCREEN,1),
		GAME_ENDED = new Command("End",Command.SCREEN,1);

	public CommandListener commandListener;
	public int score;
	public boolean paused,sound,vibration;
	
	// langT[0] is the game-over text and langT[1] the paused text, commas splitting lines;
	// langA[i] is the font style of langT[i].
	public String langT[] = {"Game over","Paused"};
	public int langA[] = {Font.STYLE_BOLD,Font.STYLE_PLAIN};
	
	private Random random = new Random();

	public abstract void startGame(int difficulty, Gauge loadGauge);
	public abstract boolean loadGame(byte in[], Gauge loadGauge);
	public abstract byte[] saveGame(Gauge loadGauge);
	public abstract void start();
	public abstract void pause();
	public abstract void destroy();

	public Font getFont(int style){
		return Font.getFont(Font.FACE_SYSTEM,style,Font.SIZE_SMALL);
	}
	
	/**
	 * A random number from 0 to n-1
	 */
	public int getRandom(int n){
		return (random.nextInt()>>>1)%n;
	}
	
	public void playSound(Melody m){
		if (sound){
			m.play();
		}
	}
	
	/**
	 * The Siemens vibrator has no strength to set, only the length in milliseconds
	 */
	public void vibrate(int strength,int length){
		if (vibration){
			Vibrator.triggerVibrator(length);
		}
	}
}
