/*
 * Static helpers that decode and convert images, save them to disk, read a text file, and close
 * streams and sockets without throwing. Bytes from the network become Images through ImageIO, and
 * Images become RGB BufferedImages for drawing or saving. The close helpers log IOExceptions to
 * standard error instead of passing them on.
 */
package utils;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.MemoryImageSource;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import javax.imageio.ImageIO;

public class Implements
{
	/**
	 * Public and mutable; builds images from pixel arrays.
	 */
	public static Toolkit mToolKit = Toolkit.getDefaultToolkit();
	
	/**
	 * Each constant carries the ImageIO format name, which is also used as the file extension.
	 */
	public static enum ImageFormat
	{
		PNG("png"),
		JPG("jpg");
		
	    private final String value;

	    private ImageFormat(String value)
	    {
	        this.value = value;
	    }

	    //*************************************************************************************************************************************/
	    
	    public String value()
	    {
	        return value;
	    }
	} 
  
	//*************************************************************************************************************************************/

	public static BufferedImage getImageFromArray(final byte[] array) throws IOException
	{
		final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(array);
		// ImageIO.read returns null when no installed reader recognises the bytes, so callers must
		// check the result.
		return(ImageIO.read(byteArrayInputStream));
	}// end getImageFromArray
	
  //*************************************************************************************************************************************/

	public static Image getImageFromArray(final int array[], final int width, final int height)
	{
		// Pixels are packed ints in the default RGB model, laid out row by row with a scan width
		// equal to width, so the array needs at least width * height entries.
		final MemoryImageSource memoryImageSource = new MemoryImageSource(width, height, array, 0, width);
		return(mToolKit.createImage(memoryImageSource));
	}// end getImageFromArray
	
  //*************************************************************************************************************************************/

  public static BufferedImage getBufferImage(final Image image)
  {
  	if(image == null)
  	{
  		return(null);
  	}
  	
    // TYPE_INT_RGB has no alpha channel, so any transparency in the source is lost.
    final BufferedImage buffer = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_RGB);
    final Graphics2D render = buffer.createGraphics();
    
    render.drawImage(image, null, null);
    render.dispose();
    
    return (buffer);
  }

  //*************************************************************************************************************************************/

	public static boolean saveImageToFile(final String path, final ImageFormat format, final BufferedImage image)
	{
		try
		{
			// A null image returns false without touching the disk.
			if(image == null)
			{
				return(false);
			}

			// The file is created inside directory path and named with the current time in
			// milliseconds plus the format's extension.
			final File print = new File(path, String.valueOf(System.currentTimeMillis()).concat("." + format.value()));
			// ImageIO.write returns false when no writer exists for the format.
			return(ImageIO.write(image, format.value(), print));
		}
		catch (IOException e)
		{
			System.err.println("saveImageToFile: " + e);
		}
		
		return (false);
	}// end saveImageToFile

	//*************************************************************************************************************************************/

	public static String getTextFileContent(final File file)
	{
		BufferedReader in = null;

		try
		{
			in = new BufferedReader(new FileReader(file));
			String data;
			StringBuilder info = new StringBuilder();

			// readLine strips line terminators and each line gets "\n" back, so CRLF files come
			// back with LF only and the result ends with a newline unless the file is empty.
			while ((data = in.readLine()) != null)
			{
				info.append(data);
				info.append("\n");
			}

			return (info.toString());
		}
		catch (Exception e)
		{
			System.err.println("getTextFileContent: " + e);
		}
		catch (OutOfMemoryError e)
		{
			// Running out of memory on a huge file is also turned into a null result instead of
			// being rethrown.
			System.err.println("getTextFileContent: " + e);
		}
		finally
		{
			closeStream(in);
		}

		// Null means any read failure; an empty file returns an empty string.
		return (null);
	}// end getTextFileContent

  //*************************************************************************************************************************************/

	public static void closeStream(final Closeable stream)
	{
		// Null is ignored, so callers can pass streams that were never opened.
		if(stream != null)
		{
			try
			{
				stream.close();
			}
			catch (IOException e)
			{
				System.err.println("closeStream: " + e.getMessage());
			}
		}
	}// end closeStream
	  
	//*************************************************************************************************************************************/

  public static void closeSocket(final Socket socket)
  {
  	// Null or already closed sockets are skipped, so a second call does nothing.
  	if(socket != null && socket.isClosed() == false)
  	{
  		try
  		{
  			socket.close();
  		}
  		catch (IOException e)
  		{
  			System.err.println("closeSocket: " + e.getMessage());
  		}
  	}
  }//end closeSocket
	  
	//*************************************************************************************************************************************/

  public static void closeServer(final ServerSocket socket)
  {
  	// Same as closeSocket, for server sockets.
  	if(socket != null && socket.isClosed() == false)
  	{
  		try
  		{
  			socket.close();
  		}
  		catch (IOException e)
  		{
  			System.err.println("closeServer: " + e.getMessage());
  		}
  	}
  }//end closeServer

}//end Implements
