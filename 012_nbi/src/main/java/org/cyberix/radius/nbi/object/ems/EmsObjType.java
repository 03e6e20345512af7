package org.cyberix.radius.nbi.object.ems;

/**
 * Types of EMS tree objects (CYBERIX_MAIN_TREE.etype) the service creates.
 */
public enum EmsObjType {
    NODE
}
