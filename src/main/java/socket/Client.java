/*
 * Background thread that connects over TCP to a remote image source and runs a lock-step request
 * and response loop. Each round it sends pending commands, reads back capabilities and state, and,
 * when one is present, reads an encoded frame that it decodes and passes to onImage(). Other
 * threads call the command methods (focus, flash, picture, zoom, compensate), which only set
 * flags; run() consumes those flags at the start of the next round. begin() starts the thread
 * once, end() stops it, and onFinish() is always called when the loop exits, with an error message
 * or null.
 */
package socket;

import constant.Constant;

import java.awt.Image;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import utils.Implements;

public abstract class Client extends Thread implements Constant
{
	/**
	 * Static, so it is shared by every Client: begin() on any client sets it true and end() on any
	 * client stops every running loop.
	 */
	private final static AtomicBoolean mWork = new AtomicBoolean(true);
	
	private Socket mSocket = null;
	private DataInputStream mInput = null;
	private DataOutputStream mOutput = null;

	/**
	 * Reusable receive buffer for frame bytes; readFrame grows it as needed and never shrinks it.
	 */
	private byte mArray[];
	private InetSocketAddress mSocketAddress;
	
	private boolean isFront = false;
	private boolean isTablet = false;
	
	/**
	 * Capability flags are written by the network thread each round; the matching AtomicBoolean
	 * requests are set from other threads and cleared when sent.
	 */
	private boolean canTakePicture = false;
	private final AtomicBoolean takePicture = new AtomicBoolean(false);
	
  private boolean isFlash = false;
  private final AtomicBoolean sendFlash = new AtomicBoolean(false);
  
  private boolean isFocus = false;
  private final AtomicBoolean sendFocus = new AtomicBoolean(false);
  
  /**
   * Zoom state as last reported by the server. mZoomNew holds a requested value, setZoom marks it
   * pending until it is sent, and mZoomReturned stays false until the server reports zoom state
   * again after that send.
   */
  private boolean mZoomSupported = false;
  private int mZoomValue = 0;
  private int mZoomMin = 0;
  private int mZoomMax = 0;
  private boolean setZoom = false;
  private int mZoomNew = 0;
  private boolean mZoomReturned = true;
	
  /**
   * Same request cycle as zoom, applied to compensate.
   */
  private boolean mCompensateSupported = false;
  private int mCompensateValue = 0;
  private int mCompensateMin = 0;
  private int mCompensateMax = 0;
  private boolean setCompensate = false;
  private int mCompensateNew = 0;
  private boolean mCompensateReturned = true;
  
  private int mWidth;
  private int mHeight;
  private int mOrientation;
	
  protected abstract void onImage(final Image image, final int orientation, final boolean isTablet, final boolean front);
  protected abstract void onBegin(final String message);
  protected abstract void onFinish(final String message);
  
	//*************************************************************************************************************************************/
  
  public void begin(final int port, final String adress)
  {
		try
		{
			// An out-of-range port or a null address throws here and is reported through onFinish
			// without starting the thread.
			mSocketAddress = new InetSocketAddress(adress, port);
			mWork.set(true);
			mSocket = new Socket();
			mSocket.setTcpNoDelay(true);
			// Reads block for at most DEFAULT_TIMEOUT (5000 ms); a server that stays silent longer
			// raises an exception that ends the loop.
			mSocket.setSoTimeout(DEFAULT_TIMEOUT);
			
			setName(THREAD_NAME);
			// A Thread can be started only once, so each Client serves a single connection; a
			// second begin() fails and is reported through onFinish.
			start();
		 }
		catch (Exception e)
		{
			e.printStackTrace(System.err);
			onFinish(e.getLocalizedMessage());
		}
  }
  
	//*************************************************************************************************************************************/
  
	public void end()
	{
		// The flag is cleared before the socket is closed, so the exception that a blocked read
		// then raises counts as a normal stop and run() passes null to onFinish.
		mWork.set(false);
		Implements.closeStream(mSocket);
	}

	//*************************************************************************************************************************************/

	public void takePicture()
	{
		// Queues the request only if the server last reported that a picture can be taken; the
		// flag is sent once and cleared in the next round.
		if(canTakePicture==true)
		{
			takePicture.set(true);
		}
	}

	//*************************************************************************************************************************************/
	
	public void sendFlash()
	{
		// Queued only while the server reports flash as available.
		if(isFlash == true)
		{
			sendFlash.set(true);
		}
	}
	
	//*************************************************************************************************************************************/
	
  public void sendFocus()
  {
  	// Queued only while the server reports focus as available.
  	if(isFocus == true)
  	{
  		sendFocus.set(true);
  	}
  }

	//*************************************************************************************************************************************/
	
  public void setZoom(final boolean change)
  {
  	// Ignored while a previous change is unsent or the server has not yet reported zoom again, so
  	// at most one step is in flight per round trip.
  	if(mZoomSupported == true && setZoom == false && mZoomReturned == true)
  	{
  		int value;
  		
  		if(change == true)
  		{
  			value = mZoomValue + 1;
  		}
  		else
  		{
  			value = mZoomValue - 1;
  		}
  		
  		// Clamped to the reported range: value 5 with max 5 stepping up stays 5, and value 0 with
  		// min 0 stepping down stays 0.
  		value = Math.max(value, mZoomMin);
  		value = Math.min(value, mZoomMax);
  		
  		mZoomNew = value;
  		
  		// Marked unreturned as well as pending, so further steps stay blocked until run() has sent
  		// this value and read fresh state.
  		mZoomReturned = false;
  		setZoom = true;
  	}
  }
  
	//*************************************************************************************************************************************/
  
  public void setCompensate(final boolean change)
  {
  	// Same rule as setZoom: one step in flight per round trip.
  	if(mCompensateSupported == true && setCompensate == false && mCompensateReturned == true)
  	{
  		int value;
  		
  		if(change == true)
  		{
  			value = mCompensateValue + 1;
  		}
  		else
  		{
  			value = mCompensateValue - 1;
  		}
  		
  		// Clamped to the reported range: with min -2 and value -2, stepping down keeps -2.
  		value = Math.max(value, mCompensateMin);
  		value = Math.min(value, mCompensateMax);
  		
  		mCompensateNew = value;
  		
  		mCompensateReturned = false;
  		setCompensate = true;
  	}
  }
  
	//*************************************************************************************************************************************/
  
  public int getWidth()
  {
  	return(mWidth);
  }
  
	//*************************************************************************************************************************************/
  
  public int getHeight()
  {
  	return(mHeight);
  }
  
	//*************************************************************************************************************************************/
  
  public int getOrientation()
  {
  	return(mOrientation);
  }
  
	//*************************************************************************************************************************************/
  
  private void readFrame(final int length) throws IOException
  {
  	// A negative length read from the stream is treated as a broken stream.
  	if (length < 0)
  	{
  		throw new IOException("Invalid frame length: " + length);
  	}
  	
  	int offset = 0;
  	
  	while (offset < length)
  	{
  		// The array grows when none exists or the filled part has reached its end. The new size is
  		// twice the bytes read so far, at least DEFAULT_TRANSMIT_BUFFER and at most length. For a
  		// 300000-byte frame starting from a 102400-byte array, it reads 102400, grows to 204800,
  		// reads 102400, grows to 300000 and reads the last 95200.
  		if (mArray == null || mArray.length <= offset)
  		{
  			// Long arithmetic keeps offset * 2 from overflowing int on large frames.
  			final int size = (int) Math.min(Math.max((long) offset * 2, DEFAULT_TRANSMIT_BUFFER), length);
  			mArray = (mArray == null) ? new byte[size] : Arrays.copyOf(mArray, size);
  		}
  		
  		// Reads up to the end of the frame or of the array, whichever comes first; readFully
  		// blocks until that many bytes arrive or throws EOFException.
  		final int count = Math.min(length, mArray.length) - offset;
  		mInput.readFully(mArray, offset, count);
  		offset += count;
  	}
  }
  
	//*************************************************************************************************************************************/
	
	public void run()
	{
		String info = null;
		
		try
		{
	  	// The connect is also limited to DEFAULT_TIMEOUT, so an unreachable host fails after 5
	  	// seconds.
	  	mSocket.connect(mSocketAddress, DEFAULT_TIMEOUT);
	  	mSocket.setTcpNoDelay(true);
	  	
			// Buffered so the many small flag and int reads in each round do not each go to the
			// socket.
			mInput = new DataInputStream(new BufferedInputStream(mSocket.getInputStream(), DEFAULT_TRANSMIT_BUFFER));
			mOutput = new DataOutputStream(mSocket.getOutputStream());
			
			onBegin(mSocket.getInetAddress().getHostAddress());
			
			// Each pass is one request and response round; the write and read order here must
			// match the server byte for byte.
			while (mWork.get())
			{
				// A true lead flag marks a request; after the loop a single false is sent to
				// signal the end.
				mOutput.writeBoolean(true);
				mOutput.writeByte(VERSION);
				
				//-----------------------------------------------------------------------------------------------------------------------------------
				
		    mOutput.writeBoolean(sendFocus.getAndSet(false));
				
				//-----------------------------------------------------------------------------------------------------------------------------------
				
	      mOutput.writeBoolean(sendFlash.getAndSet(false));
	      
				//-----------------------------------------------------------------------------------------------------------------------------------
	      
	      mOutput.writeBoolean(takePicture.getAndSet(false));
	      
	      //-----------------------------------------------------------------------------------------------------------------------------------
	      
	      final boolean zoom = setZoom;
	      // The pending flags are copied once so that the flags written, the values sent and the
	      // choice of which state to read below all agree within this round, even if another
	      // thread sets them mid-round.
	      final boolean compensate = setCompensate;
	      
	      mOutput.writeBoolean(zoom);
	      mOutput.writeBoolean(compensate);

	      // The new value is taken as current before the server confirms it and the pending flag
	      // is cleared; mZoomReturned stays false until zoom state is read in a later round.
	      if(zoom == true)
	      {
	      	mZoomValue = mZoomNew;
	      	setZoom = false;
	      	mOutput.writeInt(mZoomNew);
	      }
	      
	      if(compensate == true)
	      {
	      	mCompensateValue = mCompensateNew;
	      	setCompensate = false;
	      	mOutput.writeInt(mCompensateNew);
	      }
	      
	      //-----------------------------------------------------------------------------------------------------------------------------------
	      
		    if(zoom == false)
	      {
					// Zoom state is read only in rounds that sent no zoom value; reading it
					// re-enables setZoom for the next step.
					mZoomSupported = mInput.readBoolean();
					mZoomValue = mInput.readInt();
					
					mZoomMin = mInput.readInt();
					mZoomMax = mInput.readInt();
					
					mZoomReturned = true;
	      }
		    
		    if(compensate == false)
		    {
		    	// Same as zoom: read only when no compensate value was sent this round, and
		    	// reading it re-enables setCompensate.
		    	mCompensateSupported = mInput.readBoolean();
					mCompensateValue  = mInput.readInt();
					
					mCompensateMin = mInput.readInt();
					mCompensateMax = mInput.readInt();
					
					mCompensateReturned = true;
		    }
		    
				//-----------------------------------------------------------------------------------------------------------------------------------
				
		    canTakePicture = mInput.readBoolean();

	      //-----------------------------------------------------------------------------------------------------------------------------------
	
		    isFlash = mInput.readBoolean();
		    
	      //-----------------------------------------------------------------------------------------------------------------------------------
	
		    mInput.readBoolean();
		    
	      //-----------------------------------------------------------------------------------------------------------------------------------
	
        isFocus = mInput.readBoolean();
        
	      //-----------------------------------------------------------------------------------------------------------------------------------
	
        mInput.readInt();
        
	      //-----------------------------------------------------------------------------------------------------------------------------------
	
        isFront = mInput.readBoolean();
        
	      //-----------------------------------------------------------------------------------------------------------------------------------
	
        isTablet = mInput.readBoolean();
        
	      //-----------------------------------------------------------------------------------------------------------------------------------
	
        mInput.readInt();
        
	      //-----------------------------------------------------------------------------------------------------------------------------------
	
        if (mInput.readBoolean())
        {
          // A true flag means a frame follows: width, height and orientation, then the byte length
          // and the encoded bytes.
          mWidth = mInput.readInt();
          mHeight = mInput.readInt();
          mOrientation = mInput.readInt();

          final int length = mInput.readInt();
          
          readFrame(length);

          // Decoding returns null when the bytes are not a readable image, and then nothing is
          // delivered.
          final Image image = Implements.getImageFromArray(mArray);
          
          // Images with zero width or height are dropped as well.
          if(image != null && image.getHeight(null) != 0 && image.getWidth(null) != 0)
          {
						// Called on this network thread, not on the Swing event thread.
						onImage(image, mOrientation, isTablet, isFront);
          }
        }//end if
			}// end while
			
			//-----------------------------------------------------------------------------------------------------------------------------------
			
      mOutput.writeBoolean(false);
		}
		catch (Exception e)
		{
			// Errors after end() come from the closed socket and are not reported; any other
			// error's message goes to onFinish.
			if (mWork.get() == true)
			{
				info = e.getLocalizedMessage();
			}
		}
		finally
		{
			// Closes the stream and socket whatever the outcome, then always calls onFinish, with
			// null for a requested stop; a null stream from a failed connect is skipped.
			Implements.closeStream(mInput);
			Implements.closeSocket(mSocket);
			onFinish(info);
		} // end try...
	}// end run

}//end Client
