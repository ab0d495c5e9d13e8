package com.evvitro.advertising.cache.tables;

/**
 * Class to save actuality of restriction for Object for concrete Object
 */
public class InMemoryQuery {
    /**
    * Until when relation is actual
    */
    private long dropTime = 0;
    /**
    * Object to check
    */
    private Object obj = null;


    public InMemoryQuery(Object obj){
       this.obj =obj;
    }
    public InMemoryQuery(){

    }

    public boolean chekActual(long time)
    {
        // An entry is still actual at exactly dropTime. With the default dropTime of 0, any
        // positive time makes it expire.
        if (time > dropTime)  return false;
        return  true;
    }

    public long  getDropTime(){
        return dropTime;
    }
    public Object getObj(){
        return obj;
    }
    public void setDropTime(long time){
         this.dropTime = time;
    }
    public void setObj(Object o){
        this.obj = o;
    }
}
