package com.ibm.symphony.internal;

/**
 * Superclass for native methods. The Native class is where
 * we can implement platform specific methods which is not
 * available to Java that iteracts between Java and native code
 * Ex. getNativeWindow(int), loadFont(String)
 */
public abstract class Native
{
    /**
     * Loads the officebean native library once, when the class is first used, so it is in place
     * before any subclass native method can run.
     */
    static
    {
        System.loadLibrary( "officebean" );
    }

    protected static final int SYSTEM_WIN32 = 0x01; 
    protected static final int SYSTEM_WIN16 = 0x02; 
    protected static final int SYSTEM_JAVA = 0x03;
    protected static final int SYSTEM_OS2            = 0x04;
    protected static final int SYSTEM_MAC            = 0x05;
    protected static final int SYSTEM_XWINDOW        = 0x06;

    private static Native instance = null;

    /**
     * Class name of Native; nothing in this file reads it.
     */
    private static final String CLAZZ = Native.class.getName();
    /**
     * Returns the shared implementation, creating it on first call. Returns null if the
     * implementation class cannot be found or instantiated, and a later call then tries again.
     */
    public static Native getInstance()
    {
    	String method = "getInstance";
    	if(instance  == null) {
    		String className = null;
    		className = "com.ibm.symphony.internal.LinuxNative";
    		
    		if(className != null) {
    			try {
    				// The implementation is looked up by name, so it needs a no-argument
    				// constructor that this class can reach.
    				Class clazz = Class.forName( className );
    				instance = (Native) clazz.newInstance();
    			} catch ( ClassNotFoundException e )
    			{
    				// no native implementation available, instance stays null
    			} catch (IllegalAccessException e)
    			{
    				e.printStackTrace();
    			} catch (InstantiationException e)
    			{
    				e.printStackTrace();
    			}
    		}
    	}
        return instance;
    }

    /**
     * Protected so that only subclasses, created through getInstance, make instances.
     */
    protected Native()
    {
    }

    /**
     * Not available to Java
     * 
     * Gets the native window from the XViewPort
     * 
     * @param ViewDispatcherHandle
     * @return nativeWindow
     */
    public abstract long getNativeWindow(int ViewDispatcherHandle);

    /**
     * Specify operating system
     */
    public abstract int getNativeWindowSystemType();

    /**
     * Gets the shortname of the input pathName
     * @param PathName
     *      long path name
     * @return shortname of PathName
     */
    public abstract String getShortPathName( String PathName );

    /**
     * Sets the Environment variable to Symphony server process
     * @param envName
     *      environment variable name
     * @param value
     *      value to which envName should be set
     */
    public abstract void setEnv( String envName, String value );

    /**
     * Gets the Environment variable from Symphony server process
     * @param envName
     *      environment variable name
     * @return 
     *      value of envName
     */
    public abstract String getEnv( String envName );

    /**
     * Gets all the Environment variable names from Symphony server process
     * @return 
     *      array of environment variable names
     */
    public abstract String[] getEnvs();

    /**
     * Loads the font
     * @param fontName
     *      fontName to load
     */
    public abstract void loadFont( String fontName );
    
    public abstract void doMessageLoop();
	public abstract void killSvc(String path, String processName);
	public abstract void createProcess(String path, String command);

}
