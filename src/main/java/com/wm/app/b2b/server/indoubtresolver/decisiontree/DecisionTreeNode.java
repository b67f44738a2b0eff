package com.wm.app.b2b.server.indoubtresolver.decisiontree;

import com.wm.app.b2b.server.indoubtresolver.IFeatureValueGetter;
import com.wm.app.b2b.server.indoubtresolver.ValueGetterManager;
import com.wm.app.b2b.server.indoubtresolver.exceptions.ValueRetrievalException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 *
 *
 * This class represents a basic node. The DecisionTreeNode contains
 * the mapping between the feature value on this node and the next node in the tree
 */
public class DecisionTreeNode {

    /* Feature evaluated at this node  */
    protected String _feature;
    protected String _uid;

    /* Result value to node in the decision tree  */
    protected HashMap _children;

    /* The value getter that is used to get the feature */
    protected IFeatureValueGetter _featureValueGetter;

    public DecisionTreeNode(String feature, String uid) {
        _feature = feature;
        _uid = uid;
    }

    /**
     * The value getter is built only when asked for. Without it, getValue returns null and the
     * walk depends entirely on values supplied by the caller.
     */
    public DecisionTreeNode(String feature, String uid, HashMap children, boolean requiresFeatureValueGetter) {
        this(feature, uid);

        _children = children;
        if (requiresFeatureValueGetter) {
            _featureValueGetter = ValueGetterManager.getInstance().createValueGetter(feature);
        }
    }

    public String getUniqueName() {
        return _uid;
    }

    public String getFeature() {
        return _feature;
    }

    /**
     *
     * @return  The the node representing the next step or NULL for no step
     */
    public DecisionTreeNode getChildNode(String result) throws ValueRetrievalException {
        // Fails with NullPointerException on a node built without children, such as one made by
        // the two-argument constructor. A null result is used as a key like any other value.
        Object childNodeObj = _children.get(result);
        DecisionTreeNode childNode = null;
        try{
            childNode = ((DecisionTreeNode) childNodeObj);
            return childNode;
        }
        catch(ClassCastException cce) {
            System.out.println("Wrong entry detected in the tree node: " + childNodeObj + " @ " + Arrays.toString(Thread.currentThread().getStackTrace()));
            throw new ValueRetrievalException(cce);
        }
    }

    HashMap getChildren() {
        return _children;
    }

    /**
     * Retrieves the feature value through the value getter, or null if there is none.
     */
    public String getValue(HashMap _currentValues) throws ValueRetrievalException {
        if (_featureValueGetter != null) {
            return _featureValueGetter.getValue(_currentValues);
        } else {
            return null;
        }
    }

    /*
    * For use in debugging and pretty printing
    */
    @Override
    public String toString() {
        StringBuffer representation = new StringBuffer();
        representation.append("DecisionTreeNode: unique name:");
        representation.append(_uid);
        representation.append(" feature:");
        representation.append(_feature);

        //print out a mapping of the results
        representation.append(" children \n");
        if(_children != null){
            Set keys =_children.keySet();
            Iterator keyIterator = keys.iterator();
            while(keyIterator.hasNext()){
                Object key = keyIterator.next();
                representation.append(key);
                representation.append("=");
                representation.append(_children.get(key));
            }
        }

        return representation.toString();
    }
}
