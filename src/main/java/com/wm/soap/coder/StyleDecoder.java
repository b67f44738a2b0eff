package com.wm.soap.coder;

import com.wm.lang.xml.ElementNode;

/** Builds values from the elements of one encoding style. */
public abstract class StyleDecoder
{
    public abstract void startDecoding();

    public abstract void startElement(ElementNode node);

    public abstract void characters(String text);

    public abstract void endElement();

    public abstract void endDecoding();
}
