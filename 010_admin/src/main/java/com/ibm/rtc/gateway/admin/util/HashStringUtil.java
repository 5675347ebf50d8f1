/*
 * Parses a text form of nested maps, such as {a=1, b=[x, 'y z'], c={d=e}}, into a Hashtable whose
 * values are strings, lists and nested maps. One StringTokenizer that returns the delimiters as
 * tokens is shared by all the recursive methods. Each method consumes only the tokens of its own
 * construct and leaves the rest for its caller. Values that are not quoted, bracketed or braced
 * stay as single raw tokens. A missing "=" or a bad separator after a pair raises
 * IllegalArgumentException.
 */
package com.ibm.rtc.gateway.admin.util;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class HashStringUtil {

    /**
     * Each of these characters comes back from the tokenizer as a token of its own; tabs and other
     * whitespace are not delimiters, so they stay inside tokens.
     */
    private static final String DELIM_CHARS = "{}=[],\"' \\";

    private static final String DELIM_OPEN_BRACE = "{";
    private static final String DELIM_CLOSE_BRACE = "}";
    private static final String DELIM_OPEN_BRACKET = "[";
    private static final String DELIM_CLOSE_BRACKET = "]";
    private static final String DELIM_COMMA = ",";
    private static final String DELIM_EQUALS = "=";
    private static final String DELIM_QUOTE = "\"";
    private static final String DELIM_SING_QUOTE = "'";
    private static final String DELIM_SPACE = " ";
    private static final String DELIM_BACKSLASH = "\\";

    /**
     * Outer braces are optional: "{a=1}" and "a=1" give the same map, but only the form without a
     * leading brace may end at the end of input.
     */
    public static Map parseHash( String hashString ) throws IllegalArgumentException {

        final StringTokenizer tk = new StringTokenizer( hashString, DELIM_CHARS, true );
        String val = consumeWhiteSpace( tk );

        if (DELIM_OPEN_BRACE.equals( val ))
          return parseHash( tk );
        else
          return parseHash( tk, val, false );

    }

    private static void parseKeyValue( final Map hash, final StringTokenizer tk )
    {
        parseKeyValue( hash, tk, consumeWhiteSpace( tk ) );
    }

    private static void parseKeyValue( final Map hash, final StringTokenizer tk, String val )
    {
        // An unquoted key is taken as one token, so keys with spaces must be quoted, e.g. 'a b'.
        final String key = parseKey( tk, val );
        // Spaces are allowed around "=", but a missing "=" throws IllegalArgumentException; a
        // repeated key overwrites the earlier value in the Hashtable.
        consumeToken( tk, DELIM_EQUALS );
        hash.put( key, parseValue( tk ) );
    }

    private static String parseKey( final StringTokenizer tk, String val ) {

        StringBuffer value = new StringBuffer( "" );

        if ( val.equals( DELIM_QUOTE ) || val.equals( DELIM_SING_QUOTE ) ) {
            return parseString( tk, val );
        } else {
            value.append( val );
            return val.toString();
        }

    }

    private static Object parseValue( final StringTokenizer tk ) {
        return parseValue( tk, consumeWhiteSpace( tk ) );
    }

    private static Object parseValue( final StringTokenizer tk, String val ) {

        // The first non-space token picks the kind of value; anything else, such as 42 or true, is
        // returned as that raw token string.
        if (DELIM_OPEN_BRACKET.equals( val ))
            return parseList( tk );
        else if (DELIM_OPEN_BRACE.equals( val ))
            return parseHash( tk );
        else if (DELIM_QUOTE.equals( val ) || DELIM_SING_QUOTE.equals( val ))
            return parseString( tk, val );
        else
            return val;

    }

    private static String parseString( final StringTokenizer tk, final String endDelim ) {

        StringBuffer value = new StringBuffer();

        String uncooked;
        boolean backslashEncountered = false;
        // Tokens are read raw, so spaces inside quotes are kept. The loop stops only on an
        // unescaped quote of the same kind that opened the string. Example: 'it\'s a' gives the
        // tokens it, \, ', s, space, a, and the result "it's a".
        while ( ! ( uncooked = tk.nextToken() ).equals( endDelim ) || backslashEncountered ) {

            // A backslash escapes the whole next token, so a doubled backslash yields one
            // backslash and \n yields just n.
            if (DELIM_BACKSLASH.equals( uncooked ) && !backslashEncountered)
                backslashEncountered = true;
            else {
                backslashEncountered = false;
                value.append( uncooked );
            }

        }

        return value.toString();

    }

    private static Map parseHash( final StringTokenizer tk, String val, boolean braces )
    {
      Hashtable hash = new Hashtable();

      // "{}" yields an empty Hashtable.
      if (DELIM_CLOSE_BRACE.equals( val )) {

          // Empty hash table.

          return hash;

      } else {

          parseKeyValue( hash, tk, val );

          String next;
          // Pairs continue only while a comma follows; the first other token ends the pair list
          // and is checked below.
          while ( DELIM_COMMA.equals( next = consumeWhiteSpace( tk ) ) ) {
              parseKeyValue( hash, tk );
          }

          // Only an unbraced hash may end at the end of input, while either form may end with "}";
          // any other token, or a braced hash that runs out of input, throws.
          if (!braces && next == null) {
              return hash;  // end of the line, it's ok
          } else if (DELIM_CLOSE_BRACE.equals( next )) {
              return hash;  // returned to zero, it's ok
          } else {
              throw new IllegalArgumentException();
          }

      }
    }

  /**
   * Called just after "{" has been consumed, so the closing brace is required.
   */
  private static Map parseHash( final StringTokenizer tk )
  {
      String val = consumeWhiteSpace( tk );
      return parseHash(tk, val, true);
  }

  private static List parseList( final StringTokenizer tk ) {

      List elements = new ArrayList();

      String val;
      // Commas are skipped rather than required, so "[a b]" and "[a, b]" both give [a, b]; each
      // element may itself be a list, a hash or a quoted string.
      while ( !( val = consumeWhiteSpace( tk ) ).equals( DELIM_CLOSE_BRACKET ) ) {

          if (!val.equals( DELIM_COMMA ))
              elements.add( parseValue( tk, val ) );

      }

      return elements;

  }

  private static void consumeToken( StringTokenizer tk, String delim ) throws IllegalArgumentException {

      if (!tk.hasMoreElements())
          new IllegalArgumentException();

      // When input is exhausted consumeWhiteSpace returns null, which never equals delim, so this
      // check also throws in that case.
      if (!delim.equals( consumeWhiteSpace( tk ) ))
          throw new IllegalArgumentException();

  }

  /**
   * Skips single-space tokens and returns the next token, or null once the tokenizer is exhausted;
   * callers treat that null as end of input.
   */
  private static String consumeWhiteSpace( StringTokenizer tk ) {

      String val;
      String next = null;
      do {

          if (!tk.hasMoreTokens()) {
              return null;
          } else {
              val = tk.nextToken();
          }

      } while ( val.equals( DELIM_SPACE ) );

      return val;

  }

}
