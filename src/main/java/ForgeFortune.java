/*
 * Passes a new ForgeFortuneCanvas, two true flags and two ints to BSMenu.
 */
import com.bsg.siemens.BSMenu;

public class ForgeFortune extends BSMenu
{
 		public ForgeFortune()
		{
			super (new ForgeFortuneCanvas ( ), true, true, new int[]{0xffffff, 0});

	}

}
