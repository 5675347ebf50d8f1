package com.ibm.rtc.gateway.admin.util;

import com.ibm.rtc.gateway.admin.exception.InvalidMessageHandlerUIDListException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Static helpers for uid generation, XML reading and writing, domain list diffing and message
 * handler priority reordering.
 */
public abstract class AdminUtil
{                    
  /**
   * Hostname validation hook; currently accepts every value.
   * @param hostname
   * @throws IllegalArgumentException
   */
  public static void validateHostname(String hostname) throws IllegalArgumentException
  {
  }

  /**
   * String that gets rid of null (pointers)
   * @param s input string that may be null
   * @return is a non-null version of s
   */
  public static String nonull(String s)
  {
    if (s == null)
    {
      s = "";
    }
    return s;
  }

  /**
   * The uid counter restarts from this value each time the millisecond clock changes.
   */
  private final static double initCounter = 1d;
  private static int counter = (int)initCounter;
  private static long lastTime = System.currentTimeMillis();
  private static final double log_10 = Math.log(10);

  /**
   * Generate a unique id based on using combination of the current system time
   * in millis and a counter that is incremented each call.
   * @return the generated uid
   */
  public static String generateUid()
  {
    // The counter is not synchronized, so concurrent callers in the same millisecond may receive
    // the same uid.
    final long time = System.currentTimeMillis();

    if (lastTime != time)
    {
      // The clock is read again here instead of using time, so lastTime can move past time and the
      // next call in that later millisecond does not reset the counter.
      lastTime = System.currentTimeMillis();
      counter = (int)initCounter;
    }
    final int count = counter++;

    StringBuffer sb = new StringBuffer(String.valueOf(time));

    // ensure that a fixed length of digits is appended onto the
    // number so that the appended integer values are sorted
    // correctly and don't break out when passing the change over
    // the power line.
    final int log = (int)(Math.log(count)/log_10);
    for (int i=log; i<2; i++)
    {
      sb.append("0");
    }
    sb.append(count);

    return sb.toString();
  }

  /////////////////////////////////////////////////////////////////////////////

  public static boolean listsEqual(List list, Object[] array)
  {
    if (list.size() != array.length)
    {
      return false;
    }

    for (int i=0; i<array.length; i++)
    {
      if (!list.get(i).equals(array[i]))
      {
        return false;
      }
    }

    return true;
  }

  public static String serialize(Node node) throws Exception
  {
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    AdminUtil.serializeToStream(node, os);

    // Decodes the bytes with the platform default charset although the serializer writes UTF-8, so
    // non-ASCII text may change on platforms with another default.
    return os.toString();
  }

  public static void serializeToStream(Node node, OutputStream os) throws Exception
  {
    OutputFormat format = new OutputFormat();
    format.setIndent(4);
    format.setEncoding("UTF-8");
    format.setVersion("1.0");

    XMLSerializer serializer = new XMLSerializer();
    serializer.setOutputFormat(format);
    serializer.setNamespaces(true);
    serializer.setOutputByteStream(os);

    // Any node that is not a document is cast to Element, so passing a text or attribute node
    // throws ClassCastException.
    if (node.getNodeType() == Node.DOCUMENT_NODE)
    {
      serializer.serialize((Document)node);
    }
    else
    {
      serializer.serialize((Element)node);
    }
  }

  public static Document parseDocument(InputStream in) throws Exception
  {
    DocumentBuilder db = AdminUtil.getBuilder();
    return db.parse(in);
  }

  /**
   * Returns a new namespace aware builder that drops comments and ignorable whitespace and does
   * not load external entities.
   */
  public static DocumentBuilder getBuilder() throws ParserConfigurationException
  {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    factory.setIgnoringComments(true);
    factory.setIgnoringElementContentWhitespace(true);
    // do not resolve external entities
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    factory.setExpandEntityReferences(false);
    return factory.newDocumentBuilder();
  }

  public static StringBuffer concatDomainList(List domainList)
  {
    // Joins with ", ": [a, b, c] becomes "a, b, c"; a null or empty list gives an empty buffer.
    StringBuffer buff = new StringBuffer("");
    if (domainList != null && domainList.size() > 0)
    {
      buff.append(domainList.get(0));
      for (int i=1; i<domainList.size(); i++)
      {
        buff.append(", ").append(domainList.get(i));
      }
    }

    return buff;
  }

  public static void resolveDomainListUpdates(String domainLst, Collection oldDomains, List newDomainList, List removedDomainList)
  {
    if (domainLst == null) domainLst = "";

    // Splits on comma, space and semicolon together, so "a, b;c" yields a, b and c and empty
    // tokens are skipped.
    final StringTokenizer st = new StringTokenizer(domainLst, ", ;");

    resolveDomainListUpdates(new Iterator()
    {
      public boolean hasNext()
      {
        return st.hasMoreElements();
      }

      public Object next()
      {
        return st.nextElement();
      }

      public void remove()
      {
        throw new UnsupportedOperationException();
      }
    }, oldDomains, newDomainList, removedDomainList);
  }

  private final static Integer ONE  = new Integer(1);
  private final static Integer ZERO = new Integer(0);
  /**
   * Correctly resolve updates to the an old list of properties
   * and a new list of properties
   * @param newDomains
   * @param oldDomains
   * @param newDomainList
   * @param removedDomainList
   * This code relies on there being only Strings in the Iterators/Collections.
   */
  public static void resolveDomainListUpdates(Iterator newDomains, Collection oldDomains, List newDomainList, List removedDomainList)
  {
    if (oldDomains == null) oldDomains = new ArrayList(0);
    Map map = new HashMap(oldDomains.size() * 2);
    
    // bump up new domains
    if (newDomains != null)
    {
      while (newDomains.hasNext())
      {
        map.put(newDomains.next(), ONE);
      }
    }

    // bump down old domains
    for (Iterator iter = oldDomains.iterator(); iter.hasNext();)
    {
      final Object host = iter.next();
      Integer count = (Integer)map.get(host);
      if (count == null) count = ZERO;
      map.put(host, new Integer(count.intValue() - 1));
    }
    
    // resolve scoring 1, 0, -1
    for (Iterator iter = map.keySet().iterator(); iter.hasNext();)
    {
      final String key = iter.next().toString();
      final Integer value = (Integer)map.get(key);
      
      if (value.intValue() > 0) newDomainList.add(key);
      if (value.intValue() < 0) removedDomainList.add(key);
    }
  }

  //////////////////////////////////////////////////////////////////////////////

  private static class IndexPriority implements Comparable
  {
    int index;
    int priority;

    IndexPriority(int  index, int priority)
    {
      this.index = index;
      this.priority = priority;
    }

    public int compareTo(Object o)
    {
      final IndexPriority ip = (IndexPriority)o;
      // Orders by priority only; index is ignored, so two handlers with the same priority compare
      // as equal.
      return priority > ip.priority ? 1 : priority < ip.priority ? -1 : 0;
    }

    /**
     * Equality by priority alone is what lets indexOf in incrDecrMHPriorities find the sorted
     * position of a priority value; hashCode is not overridden.
     */
    @Override
    public boolean equals(Object obj)
    {
      if (obj instanceof IndexPriority)
      {
        return ((IndexPriority)obj).priority == priority;
      }
      return false;
    }
  }
  
  /**
   * Checks that subList occupies a contiguous run of sorted priorities starting at matchIndex. A
   * leading -1 and a trailing Integer.MAX_VALUE are excluded from the range. One more slot is
   * reserved on the side the run moves into, so a neighbour exists to swap with. A run at the edge
   * throws IndexOutOfBoundsException, and a gap or mismatch throws
   * InvalidMessageHandlerUIDListException.
   */
  private static void assertValidMHPriorityList(IndexPriority[] allPriorities, IndexPriority[] subList, int matchIndex, boolean incrementing) throws InvalidMessageHandlerUIDListException, IndexOutOfBoundsException
  {
    int lowerBound = allPriorities[0].priority == -1 ? 1 : 0;
    int upperBound = allPriorities[allPriorities.length-1].priority == Integer.MAX_VALUE ? allPriorities.length-1 : allPriorities.length;
      
    // up: upper bound, down: lowerBound
    if (incrementing)
    {
      upperBound--;
    }
    else
    {
      lowerBound++;
    }
    
    if (matchIndex < lowerBound)
    {
      throw new IndexOutOfBoundsException();
    }
    if (matchIndex + subList.length > upperBound)
    {
      throw new IndexOutOfBoundsException();
    }
    for (int i=0; i < subList.length; i++)
    {
      if (allPriorities[matchIndex + i].priority != subList[i].priority)
      {
        throw new InvalidMessageHandlerUIDListException();
      }
    }
  }
  
  public static int[] incrementMHPriorities(int[] allPriorities, int[] incrementList)
  {
    return incrDecrMHPriorities(allPriorities, incrementList, true);
  }
  
  public static int[] decrementMHPriorities(int[] allPriorities, int[] decrementList)
  {
    return incrDecrMHPriorities(allPriorities, decrementList, false);
  }
  
  /**
   * Returns an array indexed like allPriorities, holding a new priority for each moved handler and
   * -1 for each handler left unchanged. updateList must be non-empty. Its first priority must
   * exist in allPriorities; otherwise matchIndex is -1 and assertValidMHPriorityList rejects it.
   */
  private static int[] incrDecrMHPriorities(int[] allPriorities, int[] updateList, boolean incrementing) throws InvalidMessageHandlerUIDListException
  {
    final int[] results = new int[allPriorities.length];
    final IndexPriority[] sortedAll = buildSortedPriorityList(allPriorities);
    
    // shift down the elements between the matchIndex and the
    // lastUpdateElement.
    final IndexPriority[] sortedList = buildSortedPriorityList(updateList);
    final List allList = Arrays.asList(sortedAll);
    final int matchIndex = allList.indexOf(sortedList[0]);
    
    assertValidMHPriorityList(sortedAll, sortedList, matchIndex, incrementing);

    Arrays.fill(results, -1);
    final int movedPriorityIncrement = incrementing ? 1 : -1;
    final int movedElementIndex = incrementing ? matchIndex + sortedList.length : matchIndex - 1;
    // The displaced neighbour takes the priority the run leaves free at its near end. For example,
    // with priorities 1,2,3,4, incrementing {2,3} moves them to 3,4, and the handler at 4 gets 2;
    // incrementing {1} moves it to 2, and the handler at 2 gets 1.
    final int endElementPriority = incrementing ? sortedList[0].priority : sortedList[sortedList.length-1].priority;

    // Shifts only the elements of the run; the displaced neighbour is set by the next statement.
    for (int i=0; i < sortedList.length; i++)
    {
      // shift all to end.
      results[sortedAll[i + matchIndex].index] = sortedAll[i + matchIndex].priority + movedPriorityIncrement;
    }

    // set the new priority on the element that was swapped to the end
    results[sortedAll[movedElementIndex].index] = endElementPriority;
    return results;
  }
  
  private static IndexPriority[] buildSortedPriorityList(int[] input)
  {
    IndexPriority[] output = new IndexPriority[input.length];
    
    for (int i=0; i < input.length; i++)
    {
      output[i] = new IndexPriority(i, input[i]);      
    }
    Arrays.sort(output);
    
    return output;
  }
}
