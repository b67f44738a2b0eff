package com.wm.lang.xml.token;

import com.wm.util.Name;

import java.util.List;

/** One piece of XML markup as the tokenizer hands it to a tree builder. */
public class Token
{
    public static final int START_TAG = 0;
    public static final int TEXT = 1;
    public static final int CDATA = 2;
    public static final int COMMENT = 3;
    public static final int END_TAG = 4;
    public static final int EMPTY_TAG = 5;
    public static final int PI = 6;

    protected int type;
    public Name localName;
    public String prefix;
    /** Text of text, CDATA and comment tokens, data of processing instructions. */
    public String text;
    /** Target of a processing instruction. */
    public String target;
    /** Attributes of a tag: prefix, local name, namespace URI, value. */
    public List<String[]> attributes;
    /** Namespace declarations of a tag: prefix (null for the default one), URI. */
    public List<String[]> nsDecls;

    public Token(int type)
    {
        this.type = type;
    }

    public int getType()
    {
        return type;
    }

    public String toString()
    {
        return type + ":" + (localName != null ? localName : text);
    }
}
