/*
 * Checks how Transform turns and mirrors a frame: a red square is painted into one corner of a
 * small frame, the frame is rendered, and the test names the corner where the red lands.
 */
package utils;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;

import org.junit.Test;

public class TransformTest
{
  /** Where the red mark at a 40x20 frame's top-left corner lands in the picture drawn from it. */
  private static String mark(final int orientation, final boolean tablet, final boolean front)
  {
    // A 40x20 frame, wider than high, with a 10x10 red square at its top-left corner.
    final BufferedImage frame = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
    final Graphics2D paint = frame.createGraphics();
    paint.setColor(Color.RED);
    paint.fillRect(0, 0, 10, 10);
    paint.dispose();

    final Transform transform = new Transform();
    // The surface takes the frame's own size for a tablet and the swapped size, 20x40, for a
    // phone, matching a frame turned a quarter.
    if (tablet)
    {
      transform.createRender(40, 20, Transform.getHint());
    }
    else
    {
      transform.createRender(20, 40, Transform.getHint());
    }
    transform.renderFrame(null, frame, orientation, tablet, front, Transform.Resize.ZOOM_OUT);

    final BufferedImage picture = transform.getSurface();
    // Each corner is sampled 5 pixels in from both edges, inside the 10-pixel square when the
    // frame fills the surface. An exact match with pure red is required, and "nowhere" comes back
    // when no corner has it.
    final int right = picture.getWidth() - 5;
    final int bottom = picture.getHeight() - 5;
    for (final Point corner : new Point[] { new Point(5, 5), new Point(right, 5), new Point(5, bottom), new Point(right, bottom) })
    {
      if (picture.getRGB(corner.x, corner.y) == Color.RED.getRGB())
      {
        return((corner.y == 5 ? "top " : "bottom ") + (corner.x == 5 ? "left" : "right"));
      }
    }
    return("nowhere");
  }

  @Test
  public void framesAreTurnedForAPhoneMirroredForTheFrontCameraAndLeftAsTheyComeForATablet()
  {
    // Starting from the top left, a quarter turn for orientation 90 puts the mark at the top
    // right, and the front camera mirrors it to the bottom right. Orientation 270 turns it to the
    // bottom left, and a tablet frame keeps it where it was.
    assertEquals("top left", mark(90, true, false));
    assertEquals("top right", mark(90, false, false));
    assertEquals("bottom right", mark(90, false, true));
    assertEquals("bottom left", mark(270, false, false));
  }
}
