/*
 * A Dimension that prints itself as "[w x h]", either as stored or multiplied by a scale, for
 * showing frame sizes.
 */
package preview;

import java.awt.Dimension;

public class Frame extends Dimension
{
  private static final long serialVersionUID = 1436572397542378423L;

  private static final String FORMAT = "[%s x %s]";

  public Frame(int width, int height)
  {
    super(width, height);
  }

  //*************************************************************************************************************************************/

  public Frame(Dimension d)
  {
    super(d);
  }

  //*************************************************************************************************************************************/

  public Frame()
  {
  }

  //*************************************************************************************************************************************/

  public String toString(float scaleValue)
  {
    // Each side is multiplied and then truncated toward zero, so 240 x 320 at 1.5 gives "[360 x
    // 480]" and at 0.33 gives "[79 x 105]".
    return (String.format(FORMAT, (int) (width * scaleValue), (int) (height * scaleValue)));
  }

  //*************************************************************************************************************************************/

  
  @Override
  public String toString()
  {
    return (String.format(FORMAT, width, height));
  }

}// end Frame
