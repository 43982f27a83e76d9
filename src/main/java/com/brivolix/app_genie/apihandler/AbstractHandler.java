/*
 * Base SAX handler that turns each element's path into a dotted name such as "root.item.title". It
 * calls startTag on each opening element and endTag, with trimmed text, on each closing one.
 * mNestLevel and mTagStack form a stack of open element names, and the characters buffer collects
 * text between events.
 */
package com.brivolix.app_genie.apihandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public abstract class AbstractHandler extends DefaultHandler {
	/**
	 * -1 means no element is open; the first startElement raises it to 0.
	 */
	protected int mNestLevel = -1;
	/**
	 * Holds names for nesting levels 0 through 15.
	 */
	protected String mTagStack[] = new String[16];

	protected String mFullTagName;

	private StringBuffer characters = new StringBuffer();

	public void startElement(final String namespaceURI, final String localName, final String qName, final Attributes attrs) throws SAXException {
		String nameToUse;
		// The qualified name is preferred, falling back to localName when the parser leaves qName
		// empty.
		if (qName.length() > 0) {
			nameToUse = qName;
		} else {
			nameToUse = localName;
		}
		mNestLevel++;
		mTagStack[mNestLevel] = nameToUse;
		String fullTagName = "";
		for (int i = 0; i <= mNestLevel; i++) {
			fullTagName += (i == 0 ? "" : ".") + mTagStack[i];
		}
		startTag(fullTagName, attrs);
	}
	public void startTag(String fullTag, Attributes attrs){
		
	};
	@Override
	public void characters(char[] buf, int offset, int len) throws SAXException {
		characters.append(buf, offset, len);
	}

	@Override
	public void endElement(final String namespaceURI, final String localName, final String qName) throws SAXException {
		String fullTagName = "";
		for (int i = 0; i <= mNestLevel; i++) {
			fullTagName += (i == 0 ? "" : ".") + mTagStack[i];
		}
		String s = characters.toString();
		// The buffer is cleared at each end tag, so for <a>x<b>y</b>z</a> the calls are
		// endTag("a.b","xy") and then endTag("a","z").
		characters.delete(0, characters.length());
		s = s.trim();

		endTag(fullTagName, s);
		// Decremented only after endTag, so the path passed still includes the closing element.
		mNestLevel--;
	}
	public void endTag(String fullTag, String characters){
		
	}
	/**
	 * Returns the text after the last period: "a.b.c" gives "c", and a name with no period is
	 * returned whole, since -1 becomes 0.
	 */
	public static String GetLowestTag(String fullTagName) {
		int period = fullTagName.lastIndexOf('.');
		period++;
		return fullTagName.substring(period);
	}
}
