/*
 * Maps integer codes to message strings in a new table built on each getMap call, while getStarts
 * returns no table.
 */
package com.zalnoren.mbs.impl.services.kitmanager;

import com.zalnoren.util.hash.HashIntObjNS;

public class TracerMap {

    public static HashIntObjNS getMap() {
        HashIntObjNS m = new HashIntObjNS(3);
        m.put(0x0000, "Kitman");
        m.put(0x2711, "debug info: scripts=");
        m.put(0x2712, "This error appears normally on systems without local file system");
        return m;
    }


    public static HashIntObjNS getStarts() {
        // Callers get null here and must check before use.
        return null;
    }
}
