package com.wm.lang.xml;

import com.wm.lang.xml.token.Token;
import com.wm.lang.xml.token.TokenException;

import java.io.IOException;

/** Builds the tree of a document from the tokens of its markup. */
public interface DocumentTreeBuilder
{
    Document getDocument();

    void processNextToken(Token token) throws IOException, TokenException;
}
