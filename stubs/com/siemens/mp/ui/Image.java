// Stand-in for the Siemens phone's own API (com.siemens.mp.ui): loads the image through lcdui.
package com.siemens.mp.ui;

import java.io.IOException;

public class Image
{
	public static javax.microedition.lcdui.Image createImageWithoutScaling(String name) throws IOException
	{
		return javax.microedition.lcdui.Image.createImage(name);
	}
}
