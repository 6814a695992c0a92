/*
 * Swing panel that shows the latest received image, drawn through a Transform that scales, turns
 * and mirrors it to fit the panel. refresh() stores the image with its orientation flags and
 * writes the displayed size into a caller-supplied Frame. paintComponent() later renders whatever
 * image is stored and counts paints per second for getFps(). remove() clears the image, so later
 * paints draw only the background, and the mode from setMode() is passed to every render.
 */
package preview;

import constant.Constant;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

import utils.Implements;
import utils.Transform;

public class Window extends JPanel implements Constant
{
  private static final long serialVersionUID = 158934907905849583L;

  private Image mImage = null;
  private final Transform mTransform;
  
  private boolean isTablet = false;
  private boolean isFront = false;
  private int mOrientation;
  private Transform.Resize mMode;
  
	/**
	 * Paint count for the current one-second window, the time that window began, and the count
	 * from the last completed window.
	 */
	private int mCount = 0;
	private long mTime = 0;
	private int mFrames = 0;
  
  public Window()
  {
  	mTransform = new Transform();
  }

  //*************************************************************************************************************************************/
	
	public void setMode(final Transform.Resize mode)
	{
		// Must be set before an image is painted, because the transform switches on this mode and
		// a null value throws there.
		mMode = mode;
	}
  
  //*************************************************************************************************************************************/

	public int getFps()
	{
		// Paints counted in the last full second, not an instantaneous rate.
		return(mFrames);
	}
	
  //*************************************************************************************************************************************/

	public boolean isTablet()
	{
		return(isTablet);
	}

  //*************************************************************************************************************************************/

	public boolean isFront()
	{
		return(isFront);
	}

  //*************************************************************************************************************************************/

	public int getOrientation()
	{
		return(mOrientation);
	}
	
  //*************************************************************************************************************************************/

  public void refresh(final Image image, final int orientation, final boolean tablet, final boolean front, final Frame frame)
  {
  	isTablet = tablet;
  	isFront = front;
    mOrientation = orientation;
    
  	// The image must not be null, because its size is read right below.
  	mImage = image;
  	
  	if(isTablet)
  	{
      // Tablet images are drawn unturned, so the frame gets the image's own width and height.
      frame.setSize(mImage.getWidth(null), mImage.getHeight(null));
  	}
  	else
  	{
      // Otherwise the renderer turns the image by 90 degrees, so the sides are swapped: a 640 x
      // 480 image reports 480 x 640.
      frame.setSize(mImage.getHeight(null), mImage.getWidth(null));
  	}
  }

  //*************************************************************************************************************************************/
  
  public void remove()
  {
  	mImage = null;
  }
  
  //*************************************************************************************************************************************/
  
  public boolean exists()
  {
  	return(mImage != null);
  }
  
  //*************************************************************************************************************************************/
  
  public BufferedImage getBufferedImage()
  {
    // Returns null when no image is stored.
    return(Implements.getBufferImage(mImage));
  }

  //*************************************************************************************************************************************/

  public Image getImage()
  {
  	return(mImage);
  }
  
  //*************************************************************************************************************************************/

  @Override
  public void paintComponent(Graphics graphic)
  {
    super.paintComponent(graphic);

    // Draws on a copy of the Graphics so the hints set here do not carry over to other painting;
    // the copy is disposed at the end.
    final Graphics2D render = (Graphics2D) graphic.create();
    render.setRenderingHints(Transform.getHint());

    // A disabled panel, or one without an image, paints only the background from super.
    if (isEnabled() && mImage != null)
    {
			// The panel size is read on every paint, so resizing the window rescales the image.
			mTransform.updateDimensions(getWidth(), getHeight());
			mTransform.renderFrame(render, mImage, mOrientation, isTablet, isFront, mMode);
    	
      mImage.flush();

      // Once a second has passed since the window began, the count is published and restarted at 1
      // for this paint; 30 paints in a window make getFps() return 30 until the next second ends.
      // The first paint publishes 0 because mTime starts at 0.
      if ((System.currentTimeMillis() - mTime) >= 1000)
      {
        mFrames = mCount;
        mTime = System.currentTimeMillis();
        mCount = 1;
      }
      else
      {
        mCount++;
      }
    }
    
    render.dispose();
  }

}// end Window
