/*
 * Builds a document tree from a stream of tokens by keeping a cursor, current, on the element that
 * new nodes are added under. A start tag adds an element and moves the cursor down to it, and an
 * end tag moves the cursor back to the parent. Text, CDATA, comment and processing-instruction
 * tokens become children without moving the cursor. Tokens must arrive in document order with
 * balanced tags.
 */
package com.wm.lang.xml;

import com.wm.lang.xml.token.Token;
import com.wm.lang.xml.token.TokenException;

import java.io.IOException;

/** The plain tree builder: every tag becomes an ElementNode under the current element. */
public class XMLTreeBuilder implements DocumentTreeBuilder
{
    protected Document root;
    protected Node current;

    public XMLTreeBuilder(Document docnode)
    {
        this.root = docnode;
        this.current = docnode;
    }

    public XMLTreeBuilder(DocumentTreeBuilder treeBuilder)
    {
        this(treeBuilder.getDocument());
    }

    public Document getDocument()
    {
        return root;
    }

    public void processNextToken(Token token) throws IOException, TokenException
    {
        switch (token.getType()) {
            case Token.START_TAG:
                addNodeToDocument(token, new ElementNode(root, token));
                break;
            case Token.EMPTY_TAG: {
                ElementNode e = new ElementNode(root, token);
                addNodeToDocument(token, e);
                // An empty tag is opened and closed at once, so the cursor ends where it started.
                // The flag set next records that the element was written as a self-closing tag.
                endElement(token);
                e.isShownAsEmpty(true);
                break;
            }
            case Token.END_TAG:
                endElement(token);
                break;
            case Token.TEXT:
                current.addChild(new TextNode(root, token.text));
                break;
            case Token.CDATA:
                current.addChild(new CDataNode(root, token.text));
                break;
            case Token.COMMENT:
                current.addChild(new CommentNode(root, token.text));
                break;
            case Token.PI:
                current.addChild(new PINode(root, token.target, token.text));
                break;
            default:
                throw new TokenException("Unknown token type " + token.getType());
        }
    }

    /** Adds node under the current element and makes it the current element. */
    protected void addNodeToDocument(Token token, ElementNode node) throws TokenException
    {
        current.addChild(node);
        current = node;
    }

    /** Closes the current element. */
    protected void endElement(Token token) throws TokenException
    {
        // With the cursor on the document there is no open element to close, so an extra end tag
        // fails here instead of moving above the document. The end tag's name is not compared with
        // the open element's name.
        if (current == root || current == null) {
            throw new TokenException("Unexpected end tag " + (token == null ? "" : String.valueOf(token.localName)));
        }
        current = current.getParent();
    }
}
