package com.evvitro.advertising.cache.tables;

/**
 * Class for storing state for specific object that is currently in memory.
 * Is used for listeners and  updating only changed data in database. To avoid unnecessary data updating
 * when it was not changed.
 */
public class InMemoryModified {

    /**
     * Modify flag for object - actual storage
     */
    private int  MODIFY_FLAG_OBJECT = 0;
    /**
     * Modify flag for object - restriction for that object
     */
    private int  MODIFY_FLAG_RESTRICTION = 0;
    /**
     * Object itself. Can be banner, service or operator
     */
    private Object object = null;

    /**
     * Both flags start at 0 and hold whatever int a caller sets. This class gives them no meaning
     * of its own.
     */
    public InMemoryModified() {
    }
    /**
     * Get modify flag for object - actual storage
     * @return modify flag
     */
    public int getMODIFY_FLAG_OBJECT() {
        return MODIFY_FLAG_OBJECT;
    }
    /**
     * Get modify flag for object - restriction for that object
     * @return modify flag
     */
    public int getMODIFY_FLAG_RESTRICTION() {
        return MODIFY_FLAG_RESTRICTION;
    }
    /**
     * Object itself. Can be banner, service or operator
     */
    public Object getObject() {
        return object;
    }
    /**
     * Set modify flag for object - actual storage
     * @param flag  modify flag
     */
    public void setMODIFY_FLAG_OBJECT(int  flag) {
        this.MODIFY_FLAG_OBJECT = flag;
    }
    /**
     * Set modify flag for object - restriction for that object
     * @param flag modify flag
     */
    public void setMODIFY_FLAG_RESTRICTION(int  flag) {
        this.MODIFY_FLAG_RESTRICTION = flag;
    }
    /**
     * Object itself. Can be banner, service or operator
     * @param  obj object to set
     */
    public void setObject(Object obj) {
        // The object is untyped, and callers cast it back to the banner, service or operator they
        // stored.
        this.object = obj;
    }
}
