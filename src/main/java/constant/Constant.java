/*
 * Shared constants that classes use by implementing this interface: the protocol version byte,
 * default port, timeout in milliseconds, preference keys and buffer sizes.
 */
package constant;

public interface Constant
{
	public static final byte VERSION						= 0x01;

	public static final int  FRAME_WIDTH					= 240;
	public static final int  FRAME_HEIGHT					= 320;

	public static final String THREAD_NAME					= "Thread";

	public static final int  DEFAULT_PORT					= 2_000;
	public static final int  DEFAULT_TIMEOUT				= 5_000;

	public static final String ADRESS_PREFERENCE			= "adress";
	public static final String PORT_PREFERENCE				= "port";
	public static final String RESIZE_PREFERENCE			= "reszie";

	public static final int  K_BYTES					 	= 1024;
	public static final int  M_BYTES					 	= 1024 * 1024;

	/**
	 * 100 * 1024 = 102400 bytes; used as the input stream buffer size and as the smallest frame
	 * array the client allocates.
	 */
	public static final int  DEFAULT_TRANSMIT_BUFFER	 	= 100 * K_BYTES;


}//end Constant
