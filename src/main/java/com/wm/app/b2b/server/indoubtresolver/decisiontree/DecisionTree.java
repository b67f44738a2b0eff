/*
 * Finds the action for a set of feature values by walking a tree of nodes. populateDecisionTree
 * must run first: it stores the root and node list, registers every node by unique name, then
 * turns each child name in the nodes' children maps into the matching node object. getResult then
 * walks from the root, picking each next node by the feature value at the current node, until it
 * reaches an ACTION node or falls off the tree.
 */
package com.wm.app.b2b.server.indoubtresolver.decisiontree;

import com.wm.app.b2b.server.indoubtresolver.exceptions.DecisionTreeException;
import com.wm.app.b2b.server.indoubtresolver.exceptions.ValueRetrievalException;
import com.wm.util.Config;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 *
 * This is the representation of the decision tree which is used by the In Doubt Resolver
 *
 */
public class DecisionTree {
    /**
     * Read once per instance from the server config; it only controls the console tracing.
     */
    private final boolean _debug = Config.getBooleanProperty(false, "watt.server.decisiontree.node.debug");
    LinkedList _nodeList;
    DecisionTreeNode _rootNode;
    /**
     * Unique name to node, filled in the first pass so the second pass can resolve child names.
     */
    HashMap _nodeMap = new HashMap();

    /**
     *
     * @return Uniquely identifies an ACTION node
     */
    public String getResult(HashMap _currentValues) throws DecisionTreeException, ValueRetrievalException {
        // A null here means the walk reached a value with no child, so no action applies.
        DecisionTreeNode result = walkTree(_rootNode, _currentValues);
        if (result != null) {
            return result.getUniqueName();
        }
        return null;
    }


    public DecisionTreeNode walkTree(DecisionTreeNode startNode, HashMap _currentValues) throws ValueRetrievalException {
        DecisionTreeNode currentNode = startNode;
        // Stops at the first node whose feature is "ACTION"; that node's unique name is the
        // answer.
        while (currentNode != null && !currentNode.getFeature().equals("ACTION")) {
            // A value the caller already supplied for this feature wins, so the node's getter is
            // only called for features missing from the map.
            String value = (String) _currentValues.get(currentNode.getFeature());
            if (value == null) {
                if (_debug)
                    System.out.println("Current Node:" + currentNode.getUniqueName() + " needs value retrieved");

                // Returns null when the node has no value getter, and the child is then looked up
                // under a null key.
                value = currentNode.getValue(_currentValues);
            }

            if (_debug)
                System.out.println("Current Node:" + currentNode.getUniqueName() + " Feature:" + currentNode.getFeature() + "supplied value for feature:" + value);

            // For example, with feature "X" and "X" mapped to "yes", the child stored under "yes"
            // is next.
            currentNode = currentNode.getChildNode(value);
        }
        return currentNode;
    }

    /**
     * Populate the decision tree from the given nodes.
     *
     * @param nodes     The node list (contains feature and next node will go to)
     * @param rootNode  The starting node
     */
    public void populateDecisionTree(LinkedList actions, HashMap features, LinkedList nodes, DecisionTreeNode rootNode) throws ValueRetrievalException {
        _nodeList = nodes;
        _rootNode = rootNode;

        ListIterator listIterator = nodes.listIterator();
        while(listIterator.hasNext()) {
            Object dtNodeObj = listIterator.next();
            DecisionTreeNode dtNode = null;
            try{
                dtNode = ((DecisionTreeNode) dtNodeObj);
            }
            catch(ClassCastException cce) {
                System.out.println("Wrong entry detected in the tree node: " + dtNodeObj + " @ " + Arrays.toString(Thread.currentThread().getStackTrace()));
                throw new ValueRetrievalException(cce);
            }
            // A later node with the same unique name replaces the earlier one in the map.
            _nodeMap.put(dtNode.getUniqueName(), dtNode);
            if (_debug)
                System.out.println("First Pass node=" + dtNode);
        }
        //The 2nd pass is to fill in any node links we might have.
        listIterator = nodes.listIterator();
        while(listIterator.hasNext()) {
            Object dtNodeObj = listIterator.next();
            DecisionTreeNode dtNode = null;
            try{
                dtNode = ((DecisionTreeNode) dtNodeObj);
            }
            catch(ClassCastException cce) {
                System.out.println("Wrong entry detected in the tree node: " + dtNodeObj + " @ " + Arrays.toString(Thread.currentThread().getStackTrace()));
                throw new ValueRetrievalException(cce);
            }
            if (dtNode != null) {
                HashMap children = dtNode.getChildren();
                if (children != null) {
                    //Pull out the children (result to node mappings)
                    Collection keys = children.keySet();
                    Iterator childrenIterator = keys.iterator();
                    while (childrenIterator.hasNext()) { //Replace each child name with its node
                        String featureName = (String) childrenIterator.next();
                        String childName = (String) children.get(featureName);
                        // A child name with no registered node yields null, so a walk that reaches
                        // that value ends with null.
                        Object childNodeObj = _nodeMap.get(childName);
                        DecisionTreeNode childNode = null;
                        try{
                            childNode = ((DecisionTreeNode) childNodeObj);
                        }
                        catch(ClassCastException cce) {
                            System.out.println("Wrong entry detected in the tree node: " + childNodeObj + " @ " + Arrays.toString(Thread.currentThread().getStackTrace()));
                            throw new ValueRetrievalException(cce);
                        }
                        // Only the value of an existing key changes, which is not a structural
                        // change, so the key iterator stays valid.
                        children.put(featureName, childNode);
                    }
                }
            }
            if (_debug)
                System.out.println("Second Pass node=" + dtNode);
        }
    }
}
