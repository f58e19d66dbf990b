/**
 * Holds a nugget's type, position and animation frame, with disappearing and dropping flags that
 * start false.
 */
public class Nugget
{
	public int type, xPos, yPos, animFrame;
	public boolean dissapearing, dropping;
	
	public Nugget (int type, int xPos, int yPos)
	{
		this.type = type;
		this.xPos = xPos;
		this.yPos = yPos;
		
		dissapearing = false;
		dropping = false;
	}
}
