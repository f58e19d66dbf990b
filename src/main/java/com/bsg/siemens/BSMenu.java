/*
 * Switches the phone's display among three screens: a drawn menu, a loading form with a gauge, and
 * the BSCanvas game screen. The constructor makes this MIDlet the canvas's command listener, and
 * startApp fetches the Display before the first menu appears, which choose, show and commandAction
 * then rely on. One menu canvas serves every list: show swaps its title and items, and choose
 * tells items apart by reference against the string constants. The saved game is record 1 of a
 * single record store, and showMenu offers loading only while that record can be read.
 */
package com.bsg.siemens;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet around a BSCanvas: its menus, loading screen, saved game and end screen
 */
public class BSMenu extends MIDlet implements CommandListener {

	/**
	 * choose compares items with ==, so menu arrays must hold these same constant objects, not
	 * equal copies.
	 */
	private static final String CONTINUE="Continue",SAVE="Save game",NEW="New game",LOAD="Load game",
		EXIT="Exit",STORE="savegame",DIFFICULTIES[]={"Easy","Medium","Hard"};

	private BSCanvas canvas;
	private int colours[];
	private Display display;
	private Form loading;
	private Gauge loadGauge;
	private Canvas menu;
	private String title,items[];
	private int selected;
	private boolean playing;

	/**
	 * colours[0] is the background and colours[1] the text of the menu screens
	 */
	public BSMenu(BSCanvas canvas,boolean sound,boolean vibration,int colours[]){
		this.canvas=canvas;
		this.colours=colours;
		canvas.sound=sound;
		canvas.vibration=vibration;
		canvas.commandListener=this;
		loadGauge=new Gauge(null,false,100,0);
		loading=new Form("Loading");
		loading.append(loadGauge);
		menu=new Canvas(){
			protected void paint(Graphics g){
				int w=getWidth();
				g.setFont(canvas.getFont(Font.STYLE_PLAIN));
				int h=g.getFont().getHeight();
				g.setColor(colours[0]);
				g.fillRect(0,0,w,getHeight());
				g.setColor(colours[1]);
				g.drawString(title,w/2,0,Graphics.HCENTER|Graphics.TOP);
				// the chosen item is drawn inverted
				for (int i=0;i<items.length;i++){
					if (i==selected){
						g.fillRect(0,(i+1)*h,w,h);
						g.setColor(colours[0]);
					}
					g.drawString(items[i],w/2,(i+1)*h,Graphics.HCENTER|Graphics.TOP);
					g.setColor(colours[1]);
				}
			}

			protected void keyPressed(int keyCode){
				int action=getGameAction(keyCode);
				if (action==UP||keyCode==KEY_NUM2){
					// Adding items.length before subtracting keeps the index from going negative:
					// with 5 items and selected 0, (0+5-1)%5 gives 4, the last item.
					selected=(selected+items.length-1)%items.length;
				} else if (action==DOWN||keyCode==KEY_NUM8){
					selected=(selected+1)%items.length;
				} else if (action==FIRE||keyCode==KEY_NUM5){
					choose(items[selected]);
				}
				repaint();
			}
		};
	}

	private void choose(String item){
		// The difficulty list is recognised by its array, so the chosen index 0, 1 or 2 is passed
		// on as the difficulty.
		if (items==DIFFICULTIES){
			canvas.paused=false;
			playing=true;
			display.setCurrent(loading);
			canvas.startGame(selected,loadGauge);
		} else if (item==CONTINUE){
			canvas.paused=false;
			display.setCurrent(canvas);
		} else if (item==SAVE){
			byte b[]=canvas.saveGame(loadGauge);
			// nothing is stored when writing failed
			if (b!=null){
				try {
					RecordStore r=RecordStore.openRecordStore(STORE,true);
					// An empty store gets its first record from addRecord, which is id 1; later
					// saves overwrite that id, the one saved() reads.
					if (r.getNumRecords()==0){
						r.addRecord(b,0,b.length);
					} else {
						r.setRecord(1,b,0,b.length);
					}
					r.closeRecordStore();
				} catch (Exception e){
				}
			}
			showMenu();
		} else if (item==NEW){
			show("Difficulty",DIFFICULTIES);
		} else if (item==LOAD){
			canvas.paused=false;
			display.setCurrent(loading);
			// a saved game that can't be read leaves no game to continue
			playing=canvas.loadGame(saved(),loadGauge);
			if (playing){
				display.setCurrent(canvas);
			} else {
				showMenu();
			}
		} else if (item==EXIT){
			destroyApp(true);
			notifyDestroyed();
		} else {
			// Any other item, such as the single "Menu" entry of the score screen, returns to the
			// main menu.
			showMenu();
		}
	}

	/**
	 * The saved game, or null when there is none
	 */
	private byte[] saved(){
		try {
			// Opening with false throws when the store doesn't exist, and getRecord throws when
			// record 1 is missing; both cases return null.
			RecordStore r=RecordStore.openRecordStore(STORE,false);
			byte b[]=r.getRecord(1);
			r.closeRecordStore();
			return b;
		} catch (Exception e){
			return null;
		}
	}

	private void show(String title,String items[]){
		this.title=title;
		this.items=items;
		selected=0;
		display.setCurrent(menu);
		menu.repaint();
	}

	private void showMenu(){
		Vector v=new Vector(5);
		// Continue and Save are listed only while a game is under way.
		if (playing){
			v.addElement(CONTINUE);
			v.addElement(SAVE);
		}
		v.addElement(NEW);
		if (saved()!=null){
			v.addElement(LOAD);
		}
		v.addElement(EXIT);
		String s[]=new String[v.size()];
		v.copyInto(s);
		show("Menu",s);
	}

	public void commandAction(Command c,Displayable d){
		if (c==BSCanvas.DISPLAY_CANVAS){
			display.setCurrent(canvas);
		} else if (c==BSCanvas.DISPLAY_MENU){
			showMenu();
		} else if (c==BSCanvas.GAME_ENDED){
			canvas.destroy();
			// Clearing playing keeps Continue and Save out of the menu reached from the score
			// screen.
			playing=false;
			show("Score "+canvas.score,new String[]{"Menu"});
		}
	}

	protected void startApp(){
		// the first start shows the menu; after pauseApp the shown screen stays, and the game
		// screen is drawn again with its paused text
		if (display==null){
			display=Display.getDisplay(this);
			showMenu();
		} else {
			canvas.repaint();
		}
	}

	protected void pauseApp(){
		// The flag lets the canvas draw its paused text when startApp repaints it.
		canvas.paused=true;
		canvas.pause();
	}

	protected void destroyApp(boolean unconditional){
		canvas.destroy();
	}
}
