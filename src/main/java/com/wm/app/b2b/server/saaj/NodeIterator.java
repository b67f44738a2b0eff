/*
 * Walks the following siblings of a starting DOM node and yields only the SOAPElement nodes that a
 * NodeFilter accepts. The constructor positions the iterator on the first match. Each call to next
 * returns the current match and immediately moves on to the next one, so the current node can be
 * detached from its parent after next returns without losing the iterator's place. Optionally each
 * element is returned wrapped in a Map.Entry whose key and value are both the element.
 */
package com.wm.app.b2b.server.saaj;

import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Node;

public class NodeIterator implements Iterator
{
    /**
     * Accepts every node, so only the SOAPElement type check in keepSearching decides what is
     * returned.
     */
    static final NodeFilter YES_FILTER  = new NodeFilter()
    {
        public boolean matchesFilter(Node n)
        {
            return true;
        }
    };
    /**
     * The node the next call to next will return; null once the sibling chain is exhausted.
     */
    protected Node       theNextNode;
    protected NodeFilter filter;
    protected boolean    wrapNodeInMapEntry = false;

    public NodeIterator(Node node, NodeFilter filter)
    {
        this(node, filter, false);
    }

    public NodeIterator(Node node, boolean wrap)
    {
        this(node, YES_FILTER, wrap);
    }


    /**
     * Skips forward from the start node itself, so the start node is returned first if it is an
     * accepted SOAPElement; a null start node gives an empty iterator.
     */
    public NodeIterator(Node node, NodeFilter filter, boolean wrap)
    {
        theNextNode = node;
        this.filter = filter;
        wrapNodeInMapEntry = wrap;
        while (keepSearching(theNextNode))
        {
            theNextNode = theNextNode.getNextSibling();
        }
    }

    public NodeIterator(Node node)
    {
        this(node, YES_FILTER, false);
    }

    public boolean hasNext()
    {
        return theNextNode != null;
    }

    /**
     * Call only while hasNext is true, because findNextNode reads the sibling of the current node.
     */
    public Object next()
    {
        Object retval = theNextNode;
        if (wrapNodeInMapEntry)
        {
            // The cast holds because keepSearching stops only on SOAPElement nodes or null.
            if (theNextNode != null)
                retval = new MapEntry((SOAPElement)theNextNode);
            //else, retval should already be null
        }
        // Advances before returning, so the caller may remove the returned node from its parent
        // without breaking the walk.
        findNextNode();
        return retval;
    }

    /**
     * Starts from the sibling after the current node, so the current node is never returned twice.
     */
    protected void findNextNode()
    {
        Node tmp = theNextNode;
        do
        {
            tmp = tmp.getNextSibling();
        }
        while (keepSearching(tmp));
        theNextNode = tmp;
    }

    /**
     * Returns false to stop on null or on a SOAPElement the filter accepts; any other node,
     * including text and non-SOAP elements, is skipped.
     */
    protected boolean keepSearching(Node tmp)
    {
        if (tmp == null)
            return false;
        if (!(tmp instanceof SOAPElement))
            return true;
        if (filter.matchesFilter(tmp))
            return false;
        return true;
    }

    public void remove()
    {
        throw new UnsupportedOperationException("Not implemented");
    }

    /**
     * Called only for SOAPElement nodes, so implementations may cast their argument to a SOAP
     * element type.
     */
    public interface NodeFilter
    {
        boolean matchesFilter(Node n);
    }


    /**
     * Map.Entry wrapper whose key and value are both the wrapped element.
     */
    class MapEntry
            implements Map.Entry<Node, Node>
    {
        /**
         * The element serves as both key and value; setValue replaces it and so changes what
         * getKey returns too.
         */
        public MapEntry(Node e)
        {
            theElement = e;
        }

        public Node getKey()
        {
            return theElement;
        }

        public Node getValue()
        {
            return theElement;
        }

        public Node setValue(Node value)
        {
            Node retval = theElement;
            theElement = value;
            return retval;
        }

        Node theElement;
    }

}
