/*
 * Builds the affine transform that places a received image on a drawing surface. It scales the
 * image to the canvas by one of three Resize modes, turns non-tablet images by 90 degrees about
 * their center, and mirrors front images or those at orientation 270. updateDimensions() sets the
 * canvas size that renderFrame() scales to. renderFrame() then draws onto the Graphics2D the
 * caller passes or, when that is null, onto an offscreen RGB image made by createRender() and read
 * back with getSurface(). The transform object is reused and reset on every frame.
 */
package utils;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

public class Transform
{
	/************************************************************************************************************
	 * DEFINE
	 ************************************************************************************************************/

	public static enum Resize
	{
		ZOOM_FIT(0), ZOOM_IN(1), ZOOM_OUT(2);

		private final int value;

		private Resize(int value)
		{
			this.value = value;
		}

		// ******************************************************************************************************************************************************************************************/

		public int value()
		{
			return value;
		}
	}

	/************************************************************************************************************
	 * VARIABLE
	 ************************************************************************************************************/

	private static final Map<RenderingHints.Key, Object> mHints = new HashMap<RenderingHints.Key, Object>();

	private BufferedImage mImage;
	private Graphics2D mRender = null;
	
	/**
	 * mTransform is reset every frame; mIdentity only supplies its starting identity.
	 */
	private final AffineTransform mIdentity = new AffineTransform();
	private final AffineTransform mTransform = new AffineTransform();
	
	private int mWidth, mHeight;

  /************************************************************************************************************
   *INITIALISATION
   ************************************************************************************************************/

	static
	{
		// Quality-first hints shared by every caller through getHint(); bilinear interpolation
		// smooths scaled images.
		mHints.put(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		mHints.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		mHints.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		mHints.put(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
	}

	public Transform()
	{
		mTransform.setTransform(mIdentity);
	}

  /************************************************************************************************************
   * HINTS
   ************************************************************************************************************/
	
	public static Map<RenderingHints.Key, Object> getHint()
	{
		// Returns the shared map itself, so a caller's changes affect every later user.
		return(mHints);
	}
	
  /************************************************************************************************************
   * RENDER
   ************************************************************************************************************/

  public Graphics2D createRender(final int width, final int height, final Map<?, ?> hints)
  {
  	// Only the first call after construction or destroyRender() allocates; later calls return the
  	// existing graphics and ignore their arguments.
  	if(mRender == null)
  	{
      // This also sets the canvas size that renderFrame scales to.
      mWidth = width;
      mHeight = height;
      
      mImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
      mRender = mImage.createGraphics();
      mRender.setRenderingHints(hints);
  	}
  	
  	return(mRender);
  }

	// ******************************************************************************************************************************************************************************************/
  
  public void destroyRender()
  {
  	if(mRender != null)
  	{
    	// Disposing and dropping both objects lets the next createRender() build a fresh surface,
    	// possibly of a new size.
    	mRender.dispose();
    	mRender = null;
    	
    	mImage.flush();
    	mImage = null;
  	}
  }
  
  /************************************************************************************************************
   * FUNCTIONS
   ************************************************************************************************************/
  
  public void updateDimensions(final int width, final int height)
  {
    mWidth = width;
    mHeight = height;
  }  
  
	// ******************************************************************************************************************************************************************************************/
  
  public void renderFrame(final Graphics2D render, final Image image, final int orientation, final boolean tablet, final boolean front, final Resize mode)
  {
		// Every frame starts from identity because each operation below is composed onto the ones
		// before it.
		mTransform.setToIdentity();

		if (tablet == true)
		{
			// Tablet images are scaled as they are; the zero-degree rotate leaves the transform
			// unchanged.
			setScale(mode, mTransform, mWidth, mHeight, image.getWidth(null), image.getHeight(null));
			mTransform.rotate(Math.toRadians(0));
		}
		else
		{
			// Width and height are swapped for scaling because the image will lie on its side
			// after the 90-degree turn.
			setScale(mode, mTransform, mWidth, mHeight, image.getHeight(null), image.getWidth(null));

			// Moves to the center, turns and moves back: image corner (0,0) lands at (h,0) and
			// (w,h) at (0,w), so the turned image fills an h by w box; a 640x480 image fills
			// 480x640.
			mTransform.translate(image.getHeight(null) / 2, image.getWidth(null) / 2);
			mTransform.rotate(Math.toRadians(90));
			mTransform.translate(-image.getWidth(null) / 2, -image.getHeight(null) / 2);

			if (front)
			{
				// Mirrors in image coordinates, so x becomes w - x and a front image is flipped
				// left to right before turning.
				mTransform.scale(-1, 1);
				mTransform.translate(-image.getWidth(null), 0);
			}
			else
			{
				if (orientation == 270)
				{
					// Mirroring both x and y equals a 180-degree turn, so at orientation 270 the
					// image ends up turned 270 degrees in total.
					mTransform.scale(-1, 1);
					mTransform.translate(-image.getWidth(null), 0);

					mTransform.scale(1, -1);
					mTransform.translate(0, -image.getHeight(null));
				}
			}
		}

		// A null render draws onto the surface from createRender(), which must exist by then.
		if(render == null)
		{
			mRender.drawImage(image, mTransform, null);
		} 
		else
		{
			render.drawImage(image, mTransform, null);
		}
  }

	// ******************************************************************************************************************************************************************************************/
  
  public BufferedImage getSurface()
  {
  	// Null until createRender() is called and again after destroyRender().
  	return (mImage);
  }
  
  /************************************************************************************************************
   * TRANSFORM
   ************************************************************************************************************/

	public static void setScale(final Resize mode, final AffineTransform trans, final float canvasWidth, final float canvasHeight, final float bitmapWidth, final float bitmapHeight)
	{
		// ZOOM_FIT stretches each axis separately, so the aspect ratio is not kept: a 240x320
		// image on a 480x480 canvas scales by 2 and 1.5.
		if (mode == Resize.ZOOM_FIT)
		{
			trans.scale(canvasWidth / bitmapWidth, canvasHeight / bitmapHeight);
		}
		else
		{
			float scale = 1;

			final float scaleWidth = canvasWidth / bitmapWidth;
			final float scaleHeight = canvasHeight / bitmapHeight;

			switch (mode)
			{
				case ZOOM_OUT:
				{
					// ZOOM_OUT fits the whole image inside the canvas and leaves bars; ZOOM_IN
					// fills the canvas and crops the overflow.
					scale = Math.min(scaleWidth, scaleHeight);
					break;
				}

				case ZOOM_IN:
				{
					scale = Math.max(scaleWidth, scaleHeight);
					break;
				}

				default:
				{
					scale = Math.min(scaleWidth, scaleHeight);
					break;
				}
			}// end switch (mode)

			trans.scale(scale, scale);

			// The offsets are divided by scale because this translate comes after the scale and is
			// measured in image units. On a 400x300 canvas with a 200x200 image, ZOOM_OUT gives
			// scale 1.5, moveWidth (200 - 150) / 1.5 = 33.3 and moveHeight 0, which centres the
			// image horizontally.
			final float moveWidth = ((canvasWidth / 2.0f) - (bitmapWidth * scale) / 2.0f) / scale;
			final float moveHeight = ((canvasHeight / 2.0f) - (bitmapHeight * scale) / 2.0f) / scale;

			trans.translate(moveWidth, moveHeight);
		}
	}// end setScale
  
}// end Transform
