/*
 * Stand-in for the phone: a plain replacement for the camera app that runs on the phone, which is a
 * device and is not rebuilt here. It serves the other side of socket.Client's protocol on 127.0.0.1,
 * draws its own 320x240 frames and prints each command that it gets, so that the desktop program can
 * be run and tried without a phone.
 *
 *   java stubs/PhoneCamera.java [--port N] [--front] [--tablet] [--orientation N]
 */

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.imageio.ImageIO;

public class PhoneCamera
{
  private static final int WIDTH = 320;
  private static final int HEIGHT = 240;
  private static final long ROUND_MILLIS = 1000 / 15;

  private static final int ZOOM_MIN = 0;
  private static final int ZOOM_MAX = 10;
  private static final int EXPOSURE_MIN = -3;
  private static final int EXPOSURE_MAX = 3;

  private int mPort = 2000;
  private boolean isFront = false;
  private boolean isTablet = false;
  private int mOrientation = 90;

  private int mZoom = ZOOM_MIN;
  private int mExposure = 0;
  private int mFrame = 0;

  public static void main(final String[] args) throws IOException
  {
    final PhoneCamera camera = new PhoneCamera();

    for (int i = 0; i < args.length; i++)
    {
      switch (args[i])
      {
        case "--port": camera.mPort = Integer.parseInt(args[++i]); break;
        case "--front": camera.isFront = true; break;
        case "--tablet": camera.isTablet = true; break;
        case "--orientation": camera.mOrientation = Integer.parseInt(args[++i]); break;
        default: throw new IllegalArgumentException("unknown option " + args[i]);
      }
    }

    camera.serve();
  }

  //*************************************************************************************************************************************/

  private void serve() throws IOException
  {
    try (ServerSocket server = new ServerSocket(mPort, 1, InetAddress.getLoopbackAddress()))
    {
      System.out.println("listening on 127.0.0.1:" + mPort);

      while (true)
      {
        try (Socket socket = server.accept())
        {
          System.out.println("connected " + socket.getInetAddress().getHostAddress());
          talk(new DataInputStream(new BufferedInputStream(socket.getInputStream())), new DataOutputStream(new BufferedOutputStream(socket.getOutputStream())));
        }
        catch (IOException e)
        {
          System.out.println("connection lost: " + e);
        }

        System.out.println("disconnected");
      }
    }
  }

  //*************************************************************************************************************************************/

  private void talk(final DataInputStream input, final DataOutputStream output) throws IOException
  {
    // Each answer waits for the rest of its round, the first one too: a camera takes a moment to start.
    long round = System.currentTimeMillis();

    while (input.readBoolean())
    {
      input.readByte();

      if (input.readBoolean())
      {
        System.out.println("focus");
      }

      if (input.readBoolean())
      {
        System.out.println("flash");
      }

      if (input.readBoolean())
      {
        System.out.println("picture");
      }

      final boolean zoom = input.readBoolean();
      final boolean exposure = input.readBoolean();

      if (zoom)
      {
        mZoom = input.readInt();
        System.out.println("zoom " + mZoom);
      }

      if (exposure)
      {
        mExposure = input.readInt();
        System.out.println("exposure " + mExposure);
      }

      final long rest = ROUND_MILLIS - (System.currentTimeMillis() - round);

      if (rest > 0)
      {
        try
        {
          Thread.sleep(rest);
        }
        catch (InterruptedException e)
        {
          return;
        }
      }

      round = System.currentTimeMillis();

      if (zoom == false)
      {
        writeRange(output, mZoom, ZOOM_MIN, ZOOM_MAX);
      }

      if (exposure == false)
      {
        writeRange(output, mExposure, EXPOSURE_MIN, EXPOSURE_MAX);
      }

      output.writeBoolean(true);   // can take a picture
      output.writeBoolean(true);   // flash
      output.writeBoolean(false);
      output.writeBoolean(true);   // focus
      output.writeInt(0);
      output.writeBoolean(isFront);
      output.writeBoolean(isTablet);
      output.writeInt(0);

      final byte[] jpeg = drawFrame();
      output.writeBoolean(true);   // a frame follows
      output.writeInt(WIDTH);
      output.writeInt(HEIGHT);
      output.writeInt(mOrientation);
      output.writeInt(jpeg.length);
      output.write(jpeg);
      output.flush();
    }
  }

  //*************************************************************************************************************************************/

  private static void writeRange(final DataOutputStream output, final int value, final int min, final int max) throws IOException
  {
    output.writeBoolean(true);
    output.writeInt(value);
    output.writeInt(min);
    output.writeInt(max);
  }

  //*************************************************************************************************************************************/

  private byte[] drawFrame() throws IOException
  {
    final BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
    final Graphics2D render = image.createGraphics();

    render.setColor(Color.DARK_GRAY);
    render.fillRect(0, 0, WIDTH, HEIGHT);
    render.setColor(Color.RED);
    render.fillRect(0, 0, 40, 40);
    render.setColor(Color.WHITE);
    render.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 24));

    if (isTablet == false)
    {
      // A phone's camera gives its frames lying on the side: the text is drawn so that it reads
      // upright once the preview has turned the frame.
      render.translate(0, HEIGHT);
      render.rotate(-Math.PI / 2);
    }

    render.drawString("frame " + (++mFrame), 30, 90);
    render.drawString("zoom " + mZoom, 30, 140);
    render.drawString("exposure " + mExposure, 30, 190);
    render.dispose();

    final ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
    ImageIO.write(image, "jpg", jpeg);
    return(jpeg.toByteArray());
  }

}// end PhoneCamera
