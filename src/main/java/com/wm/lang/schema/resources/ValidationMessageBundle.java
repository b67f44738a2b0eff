/*
 * Maps message keys "1" to "13" to message texts, which callers look up through the resource
 * bundle base class. Each constant stands for one kind of schema validation failure and is the key
 * of its text in the table. getContents hands the base class that same table.
 */
package com.wm.lang.schema.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Messages of document validation against a schema.
 */
public class ValidationMessageBundle extends B2BListResourceBundle {

    /**
     * Keys are short numeric strings; adding a message needs both a new constant and a matching
     * row in the table below.
     */
    public static final String MESSAGE_COMPLEXCONTENT_EXPECTED = "1";
    public static final String MESSAGE_DOCUMENTELEMENT_NOTFOUND = "2";
    public static final String MESSAGE_ELEMENTDEFINITION_NOTFOUND = "3";
    public static final String MESSAGE_EMPTYCONTENT_EXPECTED = "4";
    public static final String MESSAGE_EXPECTED_SIMPLE = "5";
    public static final String MESSAGE_EXTRANEOUS_ATTRIBUTE = "6";
    public static final String MESSAGE_EXTRANEOUS_ELEMENT = "7";
    public static final String MESSAGE_FIXEDVALUEERROR = "8";
    public static final String MESSAGE_INCOMPATIBLE_TYPE = "9";
    public static final String MESSAGE_INCORRECT_ELEMENT = "10";
    public static final String MESSAGE_MISSING_ATTRIBUTE = "11";
    public static final String MESSAGE_MISSING_ELEMENT = "12";
    public static final String MESSAGE_TYPE_REQUIRED_FOR_ABSTRACT = "13";

    /**
     * Returns the shared static array itself, so any change to it is seen by every instance of
     * this bundle.
     */
    public Object[][] getContents() {
        return contents;
    }

    static final Object[][] contents = {
        {MESSAGE_COMPLEXCONTENT_EXPECTED, "Message complexcontent expected"},
        {MESSAGE_DOCUMENTELEMENT_NOTFOUND, "Message documentelement notfound"},
        {MESSAGE_ELEMENTDEFINITION_NOTFOUND, "Message elementdefinition notfound"},
        {MESSAGE_EMPTYCONTENT_EXPECTED, "Message emptycontent expected"},
        {MESSAGE_EXPECTED_SIMPLE, "Message expected simple"},
        {MESSAGE_EXTRANEOUS_ATTRIBUTE, "Message extraneous attribute"},
        {MESSAGE_EXTRANEOUS_ELEMENT, "Message extraneous element"},
        {MESSAGE_FIXEDVALUEERROR, "Message fixedvalueerror"},
        {MESSAGE_INCOMPATIBLE_TYPE, "Message incompatible type"},
        {MESSAGE_INCORRECT_ELEMENT, "Message incorrect element"},
        {MESSAGE_MISSING_ATTRIBUTE, "Message missing attribute"},
        {MESSAGE_MISSING_ELEMENT, "Message missing element"},
        {MESSAGE_TYPE_REQUIRED_FOR_ABSTRACT, "Message type required for abstract"},
    };
}
