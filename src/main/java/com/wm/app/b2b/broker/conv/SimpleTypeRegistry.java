/*
 * Maps simple schema type names (the numeric types, boolean and the date and time types) to short
 * type codes through a hash table that the constructor fills once. Several names share a code:
 * unsignedInt reads as long, unsignedShort as int, unsignedByte as short, and all five date and
 * time names share one code. Any name not in the table yields a fixed fallback code.
 */
package com.wm.app.b2b.broker.conv;

import com.wm.lang.schema.W3CKeys;
import com.wm.util.Name;

import java.util.Hashtable;

class SimpleTypeRegistry implements W3CKeys {
    
    static final Name NAME_BOOLEAN  = Name.create("boolean");
    static final Name NAME_FLOAT    = Name.create("float");
    static final Name NAME_DOUBLE   = Name.create("double");
    static final Name NAME_LONG     = Name.create("long");
    static final Name NAME_U_INT    = Name.create("unsignedInt");
    static final Name NAME_INT      = Name.create("int");
    static final Name NAME_U_SHORT  = Name.create("unsignedShort");
    static final Name NAME_SHORT    = Name.create("short");
    static final Name NAME_U_BYTE   = Name.create("unsignedByte");
    static final Name NAME_BYTE     = Name.create("byte");

    static final Name NAME_RECUR_DURATION = Name.create("recurringDuration");
    static final Name NAME_DATETIME       = Name.create("dateTime");
    static final Name NAME_TIME           = Name.create("time");
    static final Name NAME_DATE           = Name.create("date");
    static final Name NAME_TIME_INSTANT   = Name.create("timeInstant");
    
    /**
     * Keys are the Name constants below and values are Short codes; lookups rely on the equality
     * of the Name passed in.
     */
    Hashtable _typeTable;

    SimpleTypeRegistry() {
        
        // These boxed codes are shared by several keys, so every name in a group returns the same
        // value.
        Short sDate     = (short) 40;
        Short sLong     = (short) 8;
        Short sInt      = (short) 4;
        Short sShort    = (short) 2;

        _typeTable      = new Hashtable(15);

        _typeTable.put(NAME_BOOLEAN ,   Short.valueOf((short) 33));

        _typeTable.put(NAME_FLOAT ,     Short.valueOf((short) 20));
        _typeTable.put(NAME_DOUBLE,     Short.valueOf((short) 24));

        _typeTable.put(NAME_LONG,       sLong);
        _typeTable.put(NAME_U_INT,      sLong);

        _typeTable.put(NAME_INT,        sInt);
        _typeTable.put(NAME_U_SHORT,    sInt);

        _typeTable.put(NAME_SHORT,      sShort);
        _typeTable.put(NAME_U_BYTE,     sShort);

        _typeTable.put(NAME_BYTE,       Short.valueOf((short) 1));

        _typeTable.put(NAME_RECUR_DURATION, sDate);
        _typeTable.put(NAME_DATETIME, sDate);
        _typeTable.put(NAME_TIME, sDate);
        _typeTable.put(NAME_DATE, sDate);
        _typeTable.put(NAME_TIME_INSTANT, sDate);
    }

    /**
     * Returns the stored code, or 66 when the name is absent or null maps to nothing, so callers
     * never see a missing entry.
     */
    short get(Name typeName) {
        Object s;
        if ((s = _typeTable.get(typeName)) != null) {
            return ((Short) s).shortValue();
        }
        return 66;
    }
}
