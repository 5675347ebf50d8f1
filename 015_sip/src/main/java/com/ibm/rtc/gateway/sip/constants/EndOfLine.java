/*
 * Singleton holding the carriage-return line-feed pair that ends SIP message lines.
 */
package com.ibm.rtc.gateway.sip.constants;

public class EndOfLine 
{
    private static final EndOfLine s_instance = new EndOfLine();

    public static EndOfLine instance()
    {
        return s_instance;
    }

    private final String _eol;
    private EndOfLine()
    {
        char [] chars = new char[]{0x000D, 0x000A};
        _eol = new String(chars);
    }
    
    /**
     * Returns the cached pair, so the instance can be concatenated directly.
     */
    public String toString(){
         return _eol;
    }
}
