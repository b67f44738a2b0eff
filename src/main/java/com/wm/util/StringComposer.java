/*
 * Turns an IData document into a text report with one key per line. It walks the document's cursor
 * and recurses into nested documents and document arrays, adding two spaces of indent for each
 * level.
 */
package com.wm.util;

import com.wm.data.IData;
import com.wm.data.IDataCursor;

public class StringComposer
{

	public final static String toString(IData doc)
	{
		StringBuffer buffer = new StringBuffer();

		appendReport(buffer, 0, doc);

		return buffer.toString();
	}

	/**
	 * Level is the number of leading spaces for this document's keys. A null doc, or a null
	 * element inside an IData[], fails at getCursor.
	 */
	private final static void appendReport(StringBuffer buffer, int level, IData doc)
	{
		IDataCursor cursor = doc.getCursor();
		while (cursor.next())
		{

			String key = cursor.getKey();
			Object value = cursor.getValue();

			if (value == null)
			{
				appendKey(buffer, level, key + " = null\n");
				continue;
			}

			if (value instanceof Object[])
			{
				// IData[] is tested before the general Object[] case because it is also an
				// Object[] and would otherwise print only its size.
				if (value instanceof IData[])
				{
					IData[] docs = (IData[]) value;
					for (int i = 0; i < docs.length; i++)
					{
						appendKey(buffer, level, key + "[" + i + "]\n");
						appendReport(buffer, level + 2, docs[i]);
					}

					continue;
				}

				if (value instanceof String[])
				{
					String[] stringlist = (String[]) value;
					appendKey(buffer, level, key + " = {");
					for (int i = 0; i < stringlist.length; i++)
					{
						buffer.append(stringlist[i]);
						if (i + 1 < stringlist.length)
						{
							buffer.append(", ");
						}

					}

					buffer.append("}\n");

					continue;
				}

				// Other arrays report only their length, e.g. "key = *object[], size=3".
				Object[] list = (Object[]) value;
				appendKey(buffer, level, key + " = *object[], size=" + list.length + "\n");
				continue;
			}

			if (value instanceof IData)
			{
				appendKey(buffer, level, key + " = \n");
				appendReport(buffer, level + 2, (IData) value);
				continue;
			}

			if (value instanceof String)
			{
				String svalue = (String) value;
				appendKey(buffer, level, key + " = " + svalue + "\n");
				continue;
			}

			// Any other type prints its toString followed by its runtime class.
			appendKey(buffer, level, key + " = " + value.toString() + " (" + value.getClass() + ")\n");

		}

	}

	private final static void appendKey(StringBuffer buffer, int level, String key)
	{
		char[] space = new char[level];

		for (int i = 0; i < space.length; i++)
		{
			space[i] = ' ';
		}

		buffer.append(space);

		buffer.append(key);

	}

}
