/*
 * Stand-in for jacob's ActiveXComponent, off Windows (see README): instead of a COM object
 * found by its ProgID, it makes the eToken stand-in's object, whose class is named by the ProgID.
 */
package com.jacob.activeX;

import com.jacob.com.Dispatch;

public class ActiveXComponent extends Dispatch {

    public ActiveXComponent(String progId) {
        super(create(progId));
    }

    private static Object create(String progId) {
        try {
            return Class.forName(progId).getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Can't get object clsid from progid " + progId, e);
        }
    }
}
