package com.ibm.rtc.polled;

import java.text.MessageFormat;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * An <code>UpdateInterpreter</code> that generates an XML document
 * describing the update.  A subset of the following DTD applies.
 * <p>
 * &lt;?xml version='1.0' encoding='UTF-8'?&gt;
 * <br>
 * &lt;!ELEMENT update (container)*&gt;
 * <br>
 * &lt;!ATTLIST update sid CDATA #REQUIRED&gt;
 * <br>
 * &lt;!ELEMENT container (add|replace|remove|removeContainer)*&lt;!ATTLIST container name CDATA #REQUIRED&gt;
 * <br>
 * &lt;!ATTLIST container type CDATA #REQUIRED&gt;
 * <br>
 * &lt;!ATTLIST container retained CDATA #REQUIRED&gt;
 * <br>
 * &lt;!ATTLIST container purged CDATA #REQUIRED&gt;
 * <br>
 * &lt;!ELEMENT add PCDATA&gt;
 * <br>
 * &lt;!ATTLIST add key CDATA #REQUIRED&gt;
 * <br>
 * &lt;!ELEMENT replace PCDATA&gt;
 * <br>
 * &lt;!ATTLIST replace key CDATA #REQUIRED&gt;
 * <br>
 * &lt;!ELEMENT remove PCDATA&gt;
 * <br>
 * &lt;!ATTLIST remove key CDATA #REQUIRED&gt;
 * <br>
 * &lt;!ELEMENT removeContainer EMPTY&gt;
 * <br>
 * &lt;!ATTLIST removeContainer name CDATA #REQUIRED&gt;
 * <br>
 * &lt;!ATTLIST removeContainer type NMTOKEN #REQUIRED&gt;
 */
public class XMLInterpreter extends UpdateInterpreter
{
	/**
	 * Buffer of generated XML.
	 */
	protected final StringBuffer buffer;
	
	protected static final String header = "<?xml version='1.0' encoding='UTF-8'?>\n";
	protected static final String updateBegin = "<update sid=\"{2}\">\n";
	protected static final String updateEnd = "</update>\n";
	protected static final String containerBegin = "\t<container name=\"{0}\" type=\"{1}\" retained=\"{3}\" purged=\"{4}\">\n";
	protected static final String containerEnd = "\t</container>\n";
	protected static final String addItem = "\t\t<add key=\"{0}\"><![CDATA[{1}]]></add>\n";
	protected static final String removeItem = "\t\t<remove key=\"{0}\"><![CDATA[{1}]]></remove>\n";
	protected static final String replaceItem = "\t\t<replace key=\"{0}\"><![CDATA[{1}]]></replace>\n";
	protected static final String removeCont = "\t\t<removeContainer name=\"{0}\" type=\"{1}\"/>\n";
	
	private final Object args[] = new Object[5]; 
	
	/**
	 * Creates an <code>XMLInterpreter</code> with an empty buffer.
	 */
	public XMLInterpreter()
	{
		this(new StringBuffer());
	}
	
	/**
	 * Creates an <code>XMLInterpreter</code> appending to the supplied
	 * buffer.
	 * @param buffer Buffer to which the API output is appended in XML.
	 */
	public XMLInterpreter(StringBuffer buffer)
	{
		this.buffer = buffer;
	}
		
	public void beginContainer(String uri, String name, String type, int retained, int purged) 
	{
		args[0] = StringEscapeUtils.escapeXml(name); // container name
		args[1] = type; // container type
		args[2] = uri; // session id
		args[3] = retained; // retained container 
		args[4] = purged; // purged items 
		
		if (buffer.length() == 0)
		{
			buffer.append(header);
			buffer.append(MessageFormat.format(updateBegin, args));
		}
		buffer.append(MessageFormat.format(containerBegin, args));
	}
			
	public void itemAdded(String colUri, String key, Object value, long sequence, long timestamp)
	{
		args[0] = StringEscapeUtils.escapeXml(key); 
		args[1] = cdata(value); 
		buffer.append(MessageFormat.format(addItem, args));
	}

	public void itemRemoved(String colUri, String key, Object value, long sequence, long timestamp)
	{
		args[0] = StringEscapeUtils.escapeXml(key); 
		buffer.append(MessageFormat.format(removeItem, args));
	}

	public void itemChanged(String colUri, String key, Object value, long sequence, long timestamp)
	{
		args[0] = StringEscapeUtils.escapeXml(key); 
		args[1] = cdata(value); 
		buffer.append(MessageFormat.format(replaceItem, args));
	}

	/** A value for a CDATA section: a "]]>" in it is split over two sections. */
	private static Object cdata(Object value)
	{
		return value instanceof String ? ((String) value).replace("]]>", "]]]]><![CDATA[>") : value;
	}

	public void endContainer(String colUri)
	{
		buffer.append(containerEnd);
	}

	public void removeContainer(String colUri, String name, String type)
	{
		beginContainer(colUri, name, type, -1, 0 /* not purged*/);
		buffer.append(MessageFormat.format(removeCont, args));
		endContainer(name);
	}
	
	public void endUpdate(String sid, Selector selector) {
		super.endUpdate(sid, selector);
		if (!isEnded)
		{
			buffer.append(updateEnd);
			isEnded = true;
		}
	}
	
	/**
	 * Returns contents of buffer at the time of calling.
	 * @return Generated API operations as an XML document String.
	 */
	public String toString()
	{	
		if (!isEnded)
		{
			buffer.append(updateEnd);
			isEnded = true;
		}
		return buffer.toString();
	}

	public boolean isEmpty()
	{
		return buffer.toString().trim().equals("");
	}
	
	public String getFormat()
	{
		return "xml";
	}

}
