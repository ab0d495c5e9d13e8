package com.evvitro.advertising.dataobjects;

import java.io.Serializable;

/**
 * Pairs a reflected field name with its read-only flag; the name must match the field.
 */
class AdvFieldDescriptor implements Serializable {
    private static final long serialVersionUID = 1L;

    String name = null;

    /**
     * A <code>readonly</code> field is not set from hash maps
     * while read-only control is switched on.
     */
    boolean readonly = false;

    public AdvFieldDescriptor(String n, boolean r) {
	name = n;
	readonly = r;
    }
}
