/*
 * Reads and writes a minimal tag tree without attributes, where each node has a name, one text run
 * and an ordered child array. parseTag reads a node recursively and returns where its parent
 * should continue. appendTo writes the same shape back, and the getters look children up by tag
 * name.
 */
package app.xml;

import java.util.Vector;

public class XmlNode {
	
	public String tagName;
	public String text = null;
	public XmlNode[] children = new XmlNode[0];

	public XmlNode(String name, XmlNode parent) {
		tagName = name;
	}
	
	/**
	 * Returns the index of the '<' after this node's closing tag, or -1; the closing tag is
	 * skipped only when its name matches. Example: "<a>x<b>y</b></a>" gives a the text x, adds
	 * child b (which returns 12), then returns -1 since nothing follows.
	 */
	public int parseTag(String str, int position) {
		int pos = str.indexOf('<', position);
		if (pos == -1)
			return pos;
		int endOfTag = str.indexOf('>', pos);
		if (endOfTag != -1) {
			// Everything between '<' and '>' becomes the name, so attributes are not split out.
			tagName = str.substring(pos + 1, endOfTag).trim();
			pos = str.indexOf('<', endOfTag); // Проверка на наличие вложенных тегов
			if (pos != -1) { // Есть теги или простой текст
				// Text stops at the next '<', so a node with children keeps only the text before
				// its first child.
				text = str.substring(endOfTag + 1, pos).trim().replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
				int length = str.length();
				while (pos + 1 < length && str.charAt(pos + 1) != '/') {
					pos = addChild(null).parseTag(str, pos);
					if (pos == -1)
						break;
				}
				// Теперь закрывающий тег
				if (pos + 1 < length && str.charAt(pos + 1) == '/') {
					if ((endOfTag = str.indexOf('>', pos)) != -1)
						if (tagName.equals(str.substring(pos + 2, endOfTag).trim()))
							pos = str.indexOf('<', endOfTag);
				}
			}
		}
		return pos;
	}
	
	/**
	 * Each call allocates a new array one longer and copies every existing child into it.
	 */
	public XmlNode addChild(String nodeName) {
		XmlNode[] tmp = children;
		children = new XmlNode[tmp.length + 1];
		System.arraycopy(tmp, 0, children, 0, tmp.length);
		return children[children.length - 1] = new XmlNode(nodeName, this);
	}
	
	/**
	 * Clears recursively, so every descendant also drops its name, text and children.
	 */
	public void clear() {
		tagName = null;
		text = null;
		for (int i = 0; i < children.length; i++) {
			children[i].clear();
			children[i] = null;
		}
		children = new XmlNode[0];
	}
	
	/**
	 * Text is written before the children, with '&', '<' and '>' escaped.
	 */
	public void appendTo(StringBuffer buffer) {
		buffer.append('<');
		if (tagName != null)
			buffer.append(tagName);
		buffer.append('>');
		if (text != null)
			buffer.append(text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
		for (int i = 0; i < children.length; i++)
			children[i].appendTo(buffer);
		buffer.append('<').append('/');
		if (tagName != null)
			buffer.append(tagName);
		buffer.append('>');
	}
	
	/**
	 * defValue is returned only when no child has the tag; a matching child with null or
	 * non-numeric text makes Integer.parseInt throw.
	 */
	public int getIntChild(String tag, int defValue) {
		XmlNode val = getChild(tag);
		if (val != null)
			return Integer.parseInt(val.text);
		return defValue;
	}
	
	/**
	 * Returns the first match in child order, or null for a null tag or no match.
	 */
	public XmlNode getChild(String tag) {
		if (tag != null) {
			for (int i = 0; i < children.length; i++) {
				if (tag.equals(children[i].tagName))
					return children[i];
			}
		}
		return null;
	}
	
	/**
	 * Returns null, not an empty array, when the tag is null or nothing matches.
	 */
	public XmlNode[] getChildren(String tag) {
		if (tag != null) {
			Vector<XmlNode> result = new Vector<XmlNode>();
			for (int i = 0; i < children.length; i++) {
				if (tag.equals(children[i].tagName))
					result.add(children[i]);
			}
			if (result.size() > 0) {
				XmlNode[] r = new XmlNode[result.size()];
				System.arraycopy(result.toArray(), 0, r, 0, r.length);
				return r;
			}
		}
		return null;
	}
}
