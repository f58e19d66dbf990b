/*
 * Runs a falling-nugget puzzle on a Siemens MIDP canvas. A 7-column grid stacks typed nuggets
 * upward from row 0 at the bottom, and a timed new row pushes every column up toward the player's
 * line. The player lifts the top run of same-type nuggets off one column (up) and lays it on
 * another (down). The game thread in run takes queued moves, moves falling nuggets, blinks and
 * replaces matched groups, and inserts rows, while keyPressed only queues and paint only draws. A
 * big enough group found by flood fill is scored, blinks, then merges into one nugget of the next
 * type, which can set off further matches counted as chain links. paint and run use the grid and
 * lists that startGame or loadGame create.
 */
import com.bsg.siemens.BSCanvas;
import com.siemens.mp.game.Melody;
import com.siemens.mp.game.MelodyComposer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ForgeFortuneCanvas extends BSCanvas implements Runnable{

	private Thread instance;
	private boolean running;
	
	private Image backBuffer,statusBarImage,nuggetImages,digits[],playerImage,
		scoreImage,optionsImage,linkImage,linksImage;
	private Graphics backSurface,statusBarSurface;
	
	/**
	 * Indexed grid[column][row], with row 0 at the bottom of the screen; null is an empty cell,
	 * and each nugget's xPos and yPos are kept equal to its indices.
	 */
	private Nugget grid[][];
	/**
	 * coinXOff[x] is the left pixel of column x, and coinYOff[y] is the bottom pixel of row y, so
	 * a nugget's top is coinYOff[y]-coinHeight. gridCutOff is the first row above the play area.
	 */
	private int coinXOff[],coinYOff[],scores[],coinWidth,coinHeight,
		screenHeight,halfScreenHeight,screenWidth,halfScreenWidth,
		statusBarHeight,gridWidth,gridHeight,gridCutOff,
		pXPos,pYPos,newRowAt,newRowCounter,chains,difficulty;
	/**
	 * selectedCoins holds the nuggets the player carries, dropCoins the ones falling, and
	 * disapCoins the ones blinking out. Falling and blinking nuggets are left off the back buffer
	 * and drawn from these lists each frame.
	 */
	private Vector selectedCoins,dropCoins,disapCoins;
	/**
	 * chain is true once one group has been removed and no falling or blinking nugget has settled
	 * yet; chains counts the extra removals within that cascade.
	 */
	private boolean chain,gameover,updateScreen,updateScore,keyPressed;
	
	private Melody reaction,gameoverMelody,beepMed;
	
	/**
	 * Codes that keyPressed queues and run turns into moves.
	 */
	private final int P_UP=0,P_DOWN=1,P_LEFT=2,P_RIGHT=3;
	/**
	 * Filled by the key callback and drained by the game thread, one entry per tick.
	 */
	private Vector keysPressed;
	
	/**
	 * Runs the game loop
	 */
	public void run() {
		while(running){
            // Nothing moves until the first key press after startGame, loadGame or pause sets
            // keyPressed.
            if (gameover == false && keyPressed) {
            	if (keysPressed.size()>0){
            		int thisKey = ((Integer)keysPressed.elementAt(0)).intValue();
            		keysPressed.removeElementAt(0);
            		switch(thisKey){
            			case P_UP:
   							up();
   							break;
   						case P_DOWN:
   							down();
   							break;
   						case P_LEFT:
   							if(pXPos>0){
   								pXPos-=1;
    						}
   							break;
   						case P_RIGHT:
  								if(pXPos<gridWidth-1){
   	  								pXPos+=1;
	   							}
   							break;
            		}
            	}
            	//move coins down
            	if (dropCoins.size()>0){
            		dropCoins();
            	}
            	
            	//animate disapearing coins
   				if (disapCoins.size()>0){
    				animateCoins();
    			}
   				
   				//new row?
   				newRowCounter++;
   				// The interval between rows shortens by one tick per row. At difficulty 1 the
   				// first row comes after 200 ticks and the next after 199.
   				if(newRowCounter==newRowAt){
   					newRowCounter=0;
   					if (newRowAt>0){
   						newRowAt--;
   					}
   					newRow();
   				}
            } else if (gameover){
            	//do gameover stuff
            	playSound(gameoverMelody);
            	vibrate(50,400);
            	repaint();
            	
            	try{
            		Thread.sleep(2500);
            	} catch (InterruptedException e){}
            	
            	//display end game screen
            	commandListener.commandAction(GAME_ENDED,this);
            }
            
            repaint();
            
            try{
            	Thread.sleep(100);
            } catch (InterruptedException ie) {}

		}
	}
	
	/**
	 * The game ends as soon as any column has a nugget in row gridCutOff, the row just above the
	 * framed play area.
	 */
	private void checkGameOver(){
		for (int i=0;i<gridWidth;i++){
			if (grid[i][gridCutOff]!=null) {
				gameover=true;
			}
		}
	}
	
	/**
	 * Creates new row at the bottom
	 */
	private void newRow() {
		playSound(beepMed);
		vibrate(0,200);
		// Each column shifts up one row, top to bottom so that no cell is overwritten before it is
		// copied. The top row's nugget is lost, and row 0 gets a new random nugget.
		for (int j=0;j<gridWidth;j++){
			for (int i=gridHeight-1;i>=0;i--){
				if (i==0){
					grid[j][i]=new Nugget(getRandom(6),j,i);
				} else {
					grid[j][i]=grid[j][i-1];
					if (grid[j][i]!=null){
						grid[j][i].yPos=i;
					}
				}
			}
		}
		updateScreen=true;
		updateScore=true;
		// The game-over check waits until no nugget is falling or blinking, because landings may
		// still clear cells.
		if(dropCoins.size()==0 && disapCoins.size()==0){
			checkGameOver();
		}
	}
	
	/**
	 * Checks through the list of nuggets that need to drop and drops them
	 */
	private void dropCoins() {
		// Each tick a falling nugget moves down one row if the cell below is empty. Otherwise it
		// lands, is drawn onto the back buffer, and its same-type group is checked. checkDrop
		// lists lower nuggets of a column first, so they move before the ones resting on them.
		for (int i=0;i<dropCoins.size();i++){
			Nugget n = (Nugget)dropCoins.elementAt(i);
			if (n.yPos!=0 && grid[n.xPos][n.yPos-1]==null){
				n.yPos -= 1;
				grid[n.xPos][n.yPos]=n;
				grid[n.xPos][n.yPos+1]=null;
			} else {
				dropCoins.removeElementAt(i);
				grid[n.xPos][n.yPos].dropping=false;
				drawNugget(backSurface,coinXOff[n.xPos],coinYOff[n.yPos]-coinHeight,grid[n.xPos][n.yPos].type);
				Vector v=new Vector(10);
				recurseCheck(v,n.type,n.xPos,n.yPos);
				checkEnoughCoins(v);
				// Steps back because the landed nugget was removed from the list at this index.
				i--;
			}
			
		}
		// Once nothing moves, the cascade is over, so the chain count resets and the status bar
		// goes back to the score.
		if(dropCoins.size()==0 && disapCoins.size()==0){
			chain=false;
			chains = 0;
			updateScore=true;
			checkGameOver();
		}
	}

	/**
	 * removes coins that need to be removed
	 */
	private void removeCoins(Vector v) {
		// The first removal of a cascade only opens the chain. Each later one before everything
		// settles adds a link and raises the multiplier.
		if (chain){
			chains++;
		} else {
			chain=true;
		}
		playSound(reaction);
		for (int i=0;i<v.size();i++){
			Nugget n = (Nugget) v.elementAt(i);
			// Points per nugget are base value times (difficulty+1) times (chains+1). A type-3
			// nugget (50) at difficulty 1 on the second link scores 50*2*3=300.
			score+=(scores[n.type]*(difficulty+1))*(chains+1);
			// A nugget matched while still in the falling list stops falling so that it blinks in
			// place.
			if (grid[n.xPos][n.yPos].dropping){
				dropCoins.removeElement(grid[n.xPos][n.yPos]);
				grid[n.xPos][n.yPos].dropping=false;
			}
			grid[n.xPos][n.yPos].dissapearing=true;
			blankCoin(n.xPos,n.yPos);
			disapCoins.addElement(n);
		}
		updateScore=true;
	}
	
	/**
	 * Animate coins that are now disapearing
	 */
	private void animateCoins() {
		Nugget n;
		Vector v = new Vector(10);
		// Each nugget blinks for ten ticks; paint shows it only on odd frames. Finished nuggets
		// are collected and removed, and i steps back to match.
		for(int i=0;i<disapCoins.size();i++){
			n=(Nugget)disapCoins.elementAt(i);
			n.animFrame++;
			if (n.animFrame>=10){
				v.addElement(n);
				disapCoins.removeElement(n);
				i--;
			}
		}
		if(v.size()>0){
			replaceCoins(v);
		}
	}
	
	/**
	 * Removes coins from vector and sets position to null
	 * Then checks which is the bottom coin and drops a new coin
	 */
	private void replaceCoins(Vector v) {
		int xPos = 0,yPos = 0;
		for (int i=0;i<v.size();i++){
			Nugget n = (Nugget) v.elementAt(i);
			grid[n.xPos][n.yPos]=null;
			// Picks the topmost removed cell, and among equal rows the rightmost. In row 0 the
			// last one listed wins. For (2,1) and (3,1) the result is (3,1).
			if ((n.yPos>yPos)||(yPos==0 && n.yPos==0)||(n.yPos==yPos && n.xPos>xPos)){
				xPos=n.xPos;
				yPos=n.yPos;
			}
		}
		int type = ((Nugget)v.elementAt(0)).type;
		v.removeAllElements();
		// The group merges into one nugget of the next type at that cell, which then falls. A
		// group of type 5, the highest, vanishes with no replacement.
		if (type!=5){
			grid[xPos][yPos] = new Nugget(type+1,xPos,yPos);
			grid[xPos][yPos].dropping=true;
			dropCoins.addElement(grid[xPos][yPos]);
		}
		// Clearing the cells may leave nuggets unsupported, so they are set falling here.
		checkDrop();
		if(dropCoins.size()==0 && disapCoins.size()==0){
			chain=false;
			chains = 0;
			updateScore=true;
		}
	}
	
	/**
	 * Recurses through the grid starting on the nugget location looking for 
	 * nuggets of the same type
	 */
	private void recurseCheck(Vector v,int type,int xPos,int yPos) {
		// Adds a cell if it is not already in v, has the given type, is not blinking, and is
		// either still or falling but already resting on row 0 or a nugget. From there the fill
		// spreads to the four neighbours. The first call needs a non-null cell.
		if((v.contains(grid[xPos][yPos])==false) && (grid[xPos][yPos].type==type)&&(!grid[xPos][yPos].dissapearing)&&
				(!grid[xPos][yPos].dropping || (grid[xPos][yPos].dropping && (yPos==0||grid[xPos][yPos-1]!=null)))){
			v.addElement(grid[xPos][yPos]);
			//check the neighbouring nuggets
			if (xPos-1>=0 && grid[xPos-1][yPos]!=null){
				recurseCheck(v,type,xPos-1,yPos);
			}
			if (yPos+1<grid[xPos].length && grid[xPos][yPos+1]!=null){
				recurseCheck(v,type,xPos,yPos+1);
			}
			if (xPos+1<grid.length && grid[xPos+1][yPos]!=null){
				recurseCheck(v,type,xPos+1,yPos);
			}
			if (yPos-1>=0 && grid[xPos][yPos-1]!=null){
				recurseCheck(v,type,xPos,yPos-1);
			}
		}
	}
	
	/**
	 * Types 0, 2 and 4 need a group of five or more; types 1, 3 and 5 need two or more. v must
	 * hold at least one nugget.
	 */
	private void checkEnoughCoins(Vector v) {
		switch(((Nugget)v.elementAt(0)).type){
			case 0:
				if (v.size()>=5) {
					removeCoins(v);
				}
				break;
			case 1:
				if (v.size()>=2) {
					removeCoins(v);
				}
				break;
			case 2:
				if (v.size()>=5) {
					removeCoins(v);
				}
				break;
			case 3:
				if (v.size()>=2) {
					removeCoins(v);
				}
				break;
			case 4:
				if (v.size()>=5) {
					removeCoins(v);
				}
				break;
			case 5:
				if (v.size()>=2) {
					removeCoins(v);
				}
				break;
		}
	}

	/**
	 * Check the grid and sees if anything needs to drop
	 */
	private void checkDrop() {
		for (int i=0;i<grid.length;i++){
			// Scanning each column upward lets a falling mark on one cell pass to the cell above
			// in the same pass, so a whole stack over a gap falls together. Each one is erased
			// from the back buffer because paint draws falling nuggets from the list.
			for (int j=1;j<grid[0].length;j++){
				if ((grid[i][j-1]==null || grid[i][j-1].dropping)&&
						(grid[i][j]!=null && !dropCoins.contains(grid[i][j])&&!grid[i][j].dissapearing)){
					grid[i][j].dropping=true;
					dropCoins.addElement(grid[i][j]);
					blankCoin(i,j);
				}
			}
		}
		if(chain && dropCoins.size()==0 && disapCoins.size()==0){
			chain=false;
			chains = 0;
		}
	}
	
	/**
	 * Creates the offscreen image, player start position (gridWidth/2,pYPos), and creates a new grid
	 */
	public ForgeFortuneCanvas(){
		statusBarHeight=7;
		// The bottom 7 pixels are kept for the status bar, and the rest is the play area.
		screenHeight = getHeight()-statusBarHeight;
		halfScreenHeight = screenHeight/2;
		screenWidth = getWidth();
		halfScreenWidth = screenWidth/2;
		
		scores = new int[6];
		scores[0]=1;
    	scores[1]=5;
    	scores[2]=10;
    	scores[3] = 50;
    	scores[4] = 100;
    	scores[5] = 500;
    	
    	try { 
    			MelodyComposer m = new MelodyComposer(); 
    			m.setBPM (120); 
    			m.appendNote (24, 4); 
    			m.appendNote (26, 4); 
    			m.appendNote (28, 4); 
    			m.appendNote (29, 4); 
    			m.appendNote (31, 4); 
    			reaction = m.getMelody (); 
    			m.resetMelody(); 
    			m.setBPM (120); 
    			m.appendNote (31, 4); 
    			m.appendNote (29, 4); 
    			m.appendNote (28, 4); 
    			m.appendNote (26, 4); 
    			m.appendNote (24, 4); 
    			gameoverMelody = m.getMelody (); 
    			m.resetMelody(); 
    			m.setBPM (120); 
    			m.appendNote (24, 4); 
    			beepMed = m.getMelody (); 
    	} 
    	catch (Exception e){ 
    	} 
    	
    	// If an image fails to load, the exception is ignored and that image stays null.
    	try {
    		nuggetImages = Image.createImage("/NuggetImages.png");
			playerImage = Image.createImage("/NuggetCollector.png");
			Image stats = com.siemens.mp.ui.Image.createImageWithoutScaling("/Status.png");
			// Each piece is sliced from the status strip by drawing the strip at a negative offset
			// into a small image. The ten digits are 3x5 frames at x = 0, 3 … 27, followed by the
			// labels and the options graphic.
			scoreImage = getImage(stats,21,5,-30,0);
			linkImage = getImage(stats,18,5,-51,0);
			linksImage = getImage(stats,22,5,-69,0);
			optionsImage = getImage(stats,stats.getWidth()-91,7,-91,0);
			digits = new Image[10];
			for (int i=0;i<digits.length;i++){
				digits[i]=getImage(stats,3,5,-3*i,0);
			}
			statusBarImage = Image.createImage(screenWidth,statusBarHeight);
			statusBarSurface = statusBarImage.getGraphics();
    	} catch (Exception e){
    	}
    	
		coinWidth=14;
		coinHeight=7;
		
		gridWidth=7;
		gridHeight=20;
		
		// Rows that fit the play area minus one, capped at 10. A 73-pixel area gives 73/7-1 = 9.
		gridCutOff = (screenHeight/coinHeight)-1;
		if (gridCutOff>10) { gridCutOff = 10; }
		
		backBuffer = Image.createImage(screenWidth,screenHeight);
		backSurface = backBuffer.getGraphics();
		backSurface.setColor(0x00ffffff);
		
		// One entry past the last column, so coinXOff[gridWidth] gives the right edge of the frame
		// drawn in paint.
		coinXOff=new int[gridWidth+1];
		for (int i=0;i<gridWidth+1;i++){
			coinXOff[i]=1+coinWidth*i;
		}
		coinYOff=new int[gridHeight];
		for (int i=0;i<gridHeight;i++){
			coinYOff[i]=screenHeight-coinHeight*i;
		}
		
		pXPos=gridWidth/2;
		// The player's bottom edge sits on the bottom of the cut-off row, just above the framed
		// area.
		pYPos=coinYOff[gridCutOff];
	}
	
	/**
	 * Returns a w-by-h image holding the part of a whose top-left corner is at (-offX, -offY).
	 */
	public Image getImage(Image a,int w,int h,int offX,int offY){
		Image img = Image.createImage(w,h);
		img.getGraphics().drawImage(a,offX,offY,Graphics.LEFT|Graphics.TOP);
		return img;
	}
	
	public void startGame(int d, Gauge loadGauge){
		difficulty = d;
		gameover = false;
		keyPressed=false;
		chain = false;
		chains = 0;
		score = 0;
		
		// The number of ticks before the first new row: 250 at difficulty 0, 50 fewer per level.
		newRowAt = 250-50*difficulty;
		newRowCounter = 0;
		
		pXPos=gridWidth/2;
		pYPos=coinYOff[gridCutOff];
		loadGauge.setValue(20);
		selectedCoins = new Vector(10);
		loadGauge.setValue(30);
		dropCoins = new Vector(10);
		loadGauge.setValue(40);
		disapCoins = new Vector(10);
		loadGauge.setValue(50);
		grid = new Nugget[gridWidth][gridHeight];
		loadGauge.setValue(60);
		// Starts each column with four random nuggets in rows 0 to 3.
		for(int x=0;x<grid.length;x++){
			for (int y=0;y<4;y++){
					grid[x][y] = new Nugget(getRandom(6),x,y);
			}
 		}
 		loadGauge.setValue(90);
 		updateScreen=true;
 		updateScore=true;
 		loadGauge.setValue(100);
 		commandListener.commandAction(DISPLAY_CANVAS,this);
	}
	
	public void nextLevel(Gauge loadGauge){
		
	}
	
	/**
	 * Load the game from a byte array; false when it can't be read
	 */
	public boolean loadGame(byte in[],Gauge loadGauge){
		try {
			ByteArrayInputStream b = new ByteArrayInputStream(in);
			DataInputStream u = new DataInputStream(b);
		 
			// Reads the layout saveGame writes: three bytes, then gridWidth*gridHeight cell types,
			// then the falling list, the blinking list and the carried list, each as a count byte
			// followed by entries, then three ints. Any read error returns false. Fields read
			// before the error keep their new values.
			pXPos = u.readByte();
			pYPos = u.readByte();
			difficulty = u.readByte();
			loadGauge.setValue(30);
		 
			grid = new Nugget[gridWidth][gridHeight];
			byte g;
			for (int x=0;x<gridWidth;x++){
				for (int y=0;y<gridHeight;y++){
					g=u.readByte();
					// -1 marks an empty cell, as written by saveGame.
					if (g==-1) { continue; }
					grid[x][y]=new Nugget(g,x,y);
				}
			}
			
			loadGauge.setValue(50);
			dropCoins = new Vector(10);
			byte z = u.readByte();
			for (int i=0;i<z;i++){
				byte x = u.readByte();
				byte y = u.readByte();
				// Falling and blinking entries are stored as grid positions, so the grid must be
				// read first to resolve them.
				grid[x][y].dropping=true;
				dropCoins.addElement(grid[x][y]);
			}
			
			loadGauge.setValue(60);
			disapCoins = new Vector(10);
			z = u.readByte();
			for (int i=0;i<z;i++){
				byte x = u.readByte();
				byte y = u.readByte();
				grid[x][y].dissapearing=true;
				disapCoins.addElement(grid[x][y]);
			}
			
			loadGauge.setValue(70);
			selectedCoins = new Vector(10);
			z = u.readByte();
			for (int i=0;i<z;i++){
				// Only the types of carried nuggets are stored, so they are rebuilt at the
				// player's position. down gives them their real cell when they are placed.
				selectedCoins.addElement(new Nugget(u.readByte(),pXPos,pYPos));
			}
			
			loadGauge.setValue(80);
			newRowAt = u.readInt();
			newRowCounter = u.readInt();
			score = u.readInt();
			
			gameover = false;
			keyPressed=false;
			chain = false;
			chains = 0;
			updateScreen=true;
			updateScore=true;
 			loadGauge.setValue(90);
 			return true;
		} catch(Exception e) {
		}
		return false;
	}
	
	/**
	 * Converts the current game to a byte array
	 */
	public byte[] saveGame(Gauge loadGauge){
 		try {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream o = new DataOutputStream(b);
			
			o.writeByte(pXPos);
 			o.writeByte(pYPos);
			o.writeByte(difficulty);
		
			// Each column is written from row 0 to the top, an empty cell marked -1, so nuggets
			// falling over a gap are kept, and loadGame reads it back the same way. All positions
			// and types are single bytes.
			for (int x=0;x<gridWidth;x++){
				for (int y=0;y<gridHeight;y++){
					if (grid[x][y]==null) { 
						o.writeByte(-1);
						continue; 
					}
					o.writeByte(grid[x][y].type);
				}
			}
			
			o.writeByte(dropCoins.size());
			Nugget n;
			for (int i=0;i<dropCoins.size();i++){
				n=(Nugget)dropCoins.elementAt(i);
				o.writeByte(n.xPos);
				o.writeByte(n.yPos);
			}
		
			o.writeByte(disapCoins.size());
			for (int i=0;i<disapCoins.size();i++){
				n=(Nugget)disapCoins.elementAt(i);
				o.writeByte(n.xPos);
				o.writeByte(n.yPos);
			}
		
			o.writeByte(selectedCoins.size());
			for (int i=0;i<selectedCoins.size();i++){
				n=(Nugget)selectedCoins.elementAt(i);
				o.writeByte(n.type);
			}
		
			o.writeInt(newRowAt);
			o.writeInt(newRowCounter);
			o.writeInt(score);
		
			return b.toByteArray();
 		} catch (Exception e){ 
 		}
 		return null;
	}
	
	/**
	 * Paints the actual game
	 */
	public void paint(Graphics g) {
		// The back buffer is redrawn in full only when updateScreen is set. Otherwise it is kept
		// current by single-cell calls to drawNugget and blankCoin from the game thread.
		if (updateScreen){ 
			backSurface.setClip(0,0,screenWidth,screenHeight);
			backSurface.fillRect(0,0,screenWidth,screenHeight);
			
			for (int i=0;i<gridWidth;i++){
				for (int j=0;j<gridCutOff+1;j++){
					if (grid[i][j]!=null){
						if (!grid[i][j].dropping && !grid[i][j].dissapearing){
							drawNugget(backSurface,coinXOff[i],coinYOff[j]-coinHeight,grid[i][j].type);
						}
					}
				}
			}
			
			updateScreen=false;
		}

		if (updateScore){
			statusBarSurface.setColor(0x00ffffff);
			statusBarSurface.fillRect(0,0,screenWidth,statusBarHeight);
			statusBarSurface.drawImage(optionsImage,screenWidth-optionsImage.getWidth(),0,Graphics.LEFT|Graphics.TOP);
			if (chains>0){
				// During a cascade the bar shows the last digit of the link count instead of the
				// score.
				statusBarSurface.drawImage(digits[chains%10],0,1,Graphics.LEFT|Graphics.TOP);
				if (chains==1){
					statusBarSurface.drawImage(linkImage,4,1,Graphics.LEFT|Graphics.TOP);
				} else {
					statusBarSurface.drawImage(linksImage,4,1,Graphics.LEFT|Graphics.TOP);
				}
			} else {
				statusBarSurface.drawImage(scoreImage,0,1,Graphics.LEFT|Graphics.TOP);
				int x = 10;
				int dx = scoreImage.getWidth()+1;
				// Finds x with score < x/10, one power of ten beyond the score's digit count. For
				// 345, x becomes 10000.
				while(true){
					x=x*10;
					if (score<x/10){
						break;
					}
				}
				// Draws digits from most to least significant, 4 pixels apart. For 345:
				// 345%1000/100=3, 345%100/10=4, 345%10/1=5. A score of 0 draws a single 0.
				while((x/10)>=10){
					statusBarSurface.drawImage(digits[(score%(x/10))/(x/100)],dx,1,Graphics.LEFT|Graphics.TOP);
					x=x/10;
					dx=dx+4;
				}
			}
			updateScore=false;
		}
		
		g.drawImage(backBuffer,0,0,Graphics.LEFT|Graphics.TOP);
 		g.setColor(0,0,0);
 		// The frame covers rows 0 to gridCutOff-1.
 		g.drawRect(0,coinYOff[gridCutOff],coinXOff[gridWidth]+1,gridCutOff*coinHeight-1);
 		g.drawImage(playerImage,coinXOff[pXPos]-4,pYPos,Graphics.LEFT|Graphics.BOTTOM);
 		// The game thread changes these lists while paint reads them; each is held while read.
 		synchronized(selectedCoins){
 			if (selectedCoins.size()!=0){
 				// Only the first carried nugget is shown, drawn in the player's cell.
 				drawNugget(g,coinXOff[pXPos],pYPos-coinHeight,((Nugget)selectedCoins.elementAt(0)).type);
 			}
 		}
 		synchronized(dropCoins){
 			for (int i=0;i<dropCoins.size();i++){
 				Nugget n = (Nugget)dropCoins.elementAt(i);
 				drawNugget(g,coinXOff[n.xPos],coinYOff[n.yPos]-coinHeight,n.type);
 			}
 		}
 		synchronized(disapCoins){
 			for (int i=0;i<disapCoins.size();i++){
 				Nugget n = (Nugget)disapCoins.elementAt(i);
 				if ((n.animFrame&1)==1){
 					drawNugget(g,coinXOff[n.xPos],coinYOff[n.yPos]-coinHeight,n.type);
 				}
 			}
 		}
 		// clip whole screen for the overlays and the status bar
 		g.setClip(0,0,screenWidth,screenHeight+statusBarHeight);
 		if(gameover){
 			drawText(g,parseString(langT[0]),getFont(langA[0]),true,halfScreenWidth,halfScreenHeight);
 		}
 		if (paused){
 			drawText(g,parseString(langT[1]),getFont(langA[1]),true,halfScreenWidth,halfScreenHeight);
 		}
 		g.drawImage(statusBarImage,0,screenHeight,Graphics.LEFT|Graphics.TOP);
	}
	
	/**
	 * spawns a thread for the canvas
	 */
	public void start(){
		// A new thread is made when none exists, or when the game is not paused, not running and
		// the old thread has ended. If the old thread is still alive, the loop is simply turned
		// back on.
		if ((instance==null)||(!(paused||running||instance.isAlive()))){
			instance = new Thread(this);
			running=true;
			instance.start();
		} else if (instance.isAlive()){
			running=true;
		}
	}
	
	/**
	 * stops the thread loop for the canvas
	 */
	public void pause(){
		// The loop ends after its current pass. With keyPressed cleared, the game waits for a key
		// after it resumes.
		running=false;
		keyPressed=false;
	}
	
	public void destroy(){
		running=false;
		instance = null;
	}
	
	public void hideNotify(){
		pause();
	}
	
	public void showNotify(){
		start();
		// The key queue is made new here, so keys from before the canvas was shown are dropped.
		keysPressed = new Vector();
	}
	
	private void up(){
		// From the top of the column down, takes each nugget that is still and matches the first
		// carried one. At the first one that doesn't, i=0 ends the scan, so only a top run of one
		// type is lifted.
		for(int i=grid[pXPos].length-1;i>=0;i--){
			if (grid[pXPos][i]!=null){
				if (!grid[pXPos][i].dissapearing && !grid[pXPos][i].dropping && 
						(selectedCoins.size()==0 || 
						((Nugget)selectedCoins.elementAt(0)).type==grid[pXPos][i].type)){
					selectedCoins.addElement(grid[pXPos][i]);
					grid[pXPos][i]=null;
					blankCoin(pXPos,i);
				} else {
					i=0;
				}
			}
		}
	}
	
	/**
	 * Puts the selected nuggets back onto the current column
	 */
	private void down(){
		if (selectedCoins.size()!=0){
			// Finds the lowest empty cell above the column's top nugget, or row 0 if the column is
			// empty, and stacks the carried nuggets upward from there.
			for(int i=grid[pXPos].length-1;i>=0;i--){
				if (i==0 || grid[pXPos][i-1]!=null){
					int inc;
					for (inc=0;inc<selectedCoins.size();inc++){
						grid[pXPos][i+inc]=(Nugget)selectedCoins.elementAt(inc);
						grid[pXPos][i+inc].xPos=pXPos;
						grid[pXPos][i+inc].yPos=i+inc;
						// If the nugget below is still falling, the placed nuggets fall with it.
						// Otherwise they are drawn onto the back buffer at once.
						if (i==0 || !grid[pXPos][i-1].dropping){
							drawNugget(backSurface,coinXOff[pXPos],coinYOff[i+inc]-coinHeight,grid[pXPos][i+inc].type);
						} else {
							grid[pXPos][i+inc].dropping=true;
							dropCoins.addElement(grid[pXPos][i+inc]);
						}
					}
					selectedCoins.removeAllElements();
					checkDrop();
					// Only the topmost placed nugget starts a match check. The group can then
					// reach the other placed ones, which share its type.
					if(!grid[pXPos][i+inc-1].dropping){
						Vector v = new Vector(10);
						recurseCheck(v,grid[pXPos][i+inc-1].type,pXPos,i+inc-1);
						checkEnoughCoins(v);
					}
					i=0;
				}
			}
 			playSound(beepMed);
			if(dropCoins.size()==0 && disapCoins.size()==0){
				checkGameOver();
			}
		}
	}
	
	/**
	 * Normal key listener
	 */
    public void keyPressed(int keyCode) {
    	keyPressed = true;
    	if (!gameover){
    		int action = getGameAction(keyCode);
			// Key code -4 opens the menu instead of queueing a move.
			if (keyCode==-4){
				commandListener.commandAction(BSCanvas.DISPLAY_MENU,this);
			} else if (!paused){
				switch(action){
    				case Canvas.UP:
    					keysPressed.addElement(new Integer(P_UP));
   						break;
   					case Canvas.DOWN:
   						keysPressed.addElement(new Integer(P_DOWN));
   						break;
   					case Canvas.LEFT:
   						keysPressed.addElement(new Integer(P_LEFT));
   						break;
   					case Canvas.RIGHT:
  						keysPressed.addElement(new Integer(P_RIGHT));
   						break;
   					default:
   						// fall back to the number keys
   						switch(keyCode){
   							case KEY_NUM8:
   								keysPressed.addElement(new Integer(P_DOWN));
   								break;
   							case KEY_NUM4:
   								keysPressed.addElement(new Integer(P_LEFT));
   								break;
   							case KEY_NUM6:
   								keysPressed.addElement(new Integer(P_RIGHT));
   								break;
   							case KEY_NUM2:
   								keysPressed.addElement(new Integer(P_UP));
   								break;
   						}
   						break;
   				}
			}
		}
	}
	
	/**
	 * blank out one coin on the back buffer
	 */
	public void blankCoin(int x,int y){
		backSurface.setClip(0,0,screenWidth,screenHeight);
		// coinYOff[y+1] is the top pixel of row y, so only that 14x7 cell is cleared to the back
		// buffer's white.
		backSurface.clipRect(coinXOff[x],coinYOff[y+1],coinWidth,coinHeight);
		backSurface.fillRect(coinXOff[x],coinYOff[y+1],coinWidth,coinHeight);
	}
	
	/**
	 * draw a nugget (offsets the clip and pen to draw one of the nugget images at the position
	 * specified)
	 */
	public void drawNugget(Graphics g,int x,int y,int type){
		if (!(x+coinWidth<=0 || x>=screenWidth ||
			y+coinHeight<=0 || y>=screenHeight)){
			g.setClip(0,0,screenWidth,screenHeight);
			g.clipRect(x,y,coinWidth,coinHeight);
			// nuggetImages holds one 14x7 frame per type, stacked vertically. Clipping to the cell
			// and shifting the image up by type*coinHeight shows that frame. Type 3 is drawn 21
			// pixels higher.
			g.drawImage(nuggetImages,x,y-(type*coinHeight),Graphics.LEFT|Graphics.TOP);
		}
	}
	
	/**
	 * Splits on commas into lines: "A,B" gives ["A","B"], text with no comma gives one line, and a
	 * trailing comma gives an empty last line.
	 */
	public String[] parseString(String in){
		int c = 0;
		for (int i=0;i<in.length();i++){
			if (in.charAt(i)==','){ c++; }
		}
		String out[] = new String[c+1];
		for(int i=0;i<c;i++){
			out[i] = in.substring(0,in.indexOf(','));
			in = in.substring(in.indexOf(',')+1);
		}
		out[c] = in;
		return out;
	}
	
	public void drawText(Graphics g,String text[],Font font,boolean border, int x,int y){
		Font f[] = new Font[text.length];
		for(int i=0;i<f.length;i++){
			f[i]=font;
		}
		drawText(g,text,f,border,x,y);
	}
	
	/**
	 * The box is as wide as the widest line and as tall as the sum of the line heights, centred on
	 * x with its top 2 pixels above y. It is filled white before the lines are drawn centred and
	 * stacked.
	 */
	public void drawText(Graphics g,String text[],Font font[],boolean border, int x,int y){
		int w=0,h=0,hT=0;
		for (int i=0;i<text.length;i++){
			g.setFont(font[i]);
			w = Math.max(font[i].stringWidth(text[i]),w);
			h+= font[i].getHeight();
		}
		g.setColor(0x00ffffff);
		g.fillRect(x-w/2-1,y-2,w+2,h+1);
		g.setColor(0);
		for (int i=0;i<text.length;i++){
			g.setFont(font[i]);
			g.drawString(text[i],x,y+hT,Graphics.HCENTER|Graphics.TOP);
			hT += font[i].getHeight();
		}
		if (border){
			g.drawRect(x-w/2-1,y-2,w+2,h+1);
		}
	}
}
