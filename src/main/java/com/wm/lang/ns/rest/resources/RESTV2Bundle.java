package com.wm.lang.ns.rest.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Messages of REST resources and their validation.
 */
public class RESTV2Bundle extends B2BListResourceBundle {


    public Object[][] getContents() {
        return contents;
    }

    static final Object[][] contents = {
        {"1", "Message 1: {0}"},
        {"2", "Message 2: {0}"},
        {"3", "Message 3: {0}"},
        {"5", "Message 5: {0}, {1}, {2}"},
        {"6", "Message 6: {0}"},
        {"7", "Message 7: {0}, {1}"},
        {"10", "Message 10: {0}, {1}"},
        {"11", "Message 11: {0}, {1}"},
        {"13", "Message 13: {0}"},
        {"14", "Message 14: {0}, {1}"},
        {"16", "Message 16: {0}"},
        {"17", "Message 17: {0}"},
        {"18", "Message 18"},
        {"19", "Message 19"},
        {"20", "Message 20: {0}"},
        {"21", "Message 21: {0}, {1}"},
        {"22", "Message 22: {0}"},
        {"23", "Message 23: {0}, {1}"},
        {"24", "Message 24: {0}, {1}, {2}"},
        {"25", "Message 25: {0}, {1}"},
        {"26", "Message 26: {0}, {1}, {2}"},
        {"27", "Message 27: {0}"},
        {"28", "Message 28: {0}"},
        {"29", "Message 29: {0}, {1}"},
        {"30", "Message 30: {0}"},
        {"31", "Message 31: {0}"},
        {"47", "Message 47: {0}"},
        {"105", "Message 105"},
    };
}
