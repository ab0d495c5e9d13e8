/*
 * Base for named long counters that can be written to and read back from XML attributes through
 * reflection. Subclasses supply the attribute names through getFieldsName. toString finds a public
 * getter for each name and writes one COUNTER element. setFromXML passes each attribute of a DOM
 * node to setField, which finds the matching public setter and converts the text with the
 * parameter type's String constructor. Increment and decrement are synchronized, while the other
 * accessors use plain reads and writes of the volatile counter.
 */
package com.evvitro.advertising.statistic;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import org.apache.log4j.Logger;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public abstract class SimpleStatCnt implements IStatCount {
//******************************************************************************
//*** Variables
//******************************************************************************    
    protected static Logger logger = 
                                   Logger.getLogger(SimpleStatCnt.class);
    /**
     * Volatile so readers on other threads see the latest value and so 64-bit reads and writes are
     * atomic; ++ and -- still need the synchronized methods because each reads and then writes.
     */
    protected volatile long counter                = 0;
    protected        String name                   = null;    
    protected        String comment                = null;
    
//******************************************************************************    
//*** Constructors
//******************************************************************************  
    
    public SimpleStatCnt(String name,
                         String comment) {
        
        this.name    = name;
        this.comment = comment;
    }
    
    /**
     * Leaves comment null; if comment is among the subclass's field names, toString writes it as
     * an empty attribute.
     */
    public SimpleStatCnt(String name) {
        
        this.name    = name;
    }
    
//******************************************************************************    
//*** Methods
//******************************************************************************   
    
    /**
     * Reset count to zero
     */
    public void reset() {
        
        counter = 0;
    }
    
    /**
     * Reset count to the given value
     */
    public void reset(long count) {
        
        counter = count;
    }
    
    /**
     * Synchronized on this so concurrent increments and decrements are not lost; returns the value
     * after the change.
     */
    public synchronized long increment() {
        
        return ++counter;
    }
    
    public synchronized long decrement() {
        
        return --counter;
    }

    public String getComment() {
        
        return comment;
    }

    public long getCounter() {
        
        return counter;
    }

    public String getName() {
        
        return name;
    }

    public void setComment(String co) {
        
        comment = co;

    }

    public void setCounter(long lCount) {
        
        counter = lCount;
    }

    public void setName(String name) {
                
        this.name= name;
    }
    
//******************************************************************************    
//*** Reflection API
//******************************************************************************      
    
    /**
     * Writes all fields as attributes of a COUNTER element
     */
    public String toString() {
                
        // Each name from getFieldsName becomes one attribute, e.g. names {name, counter} give
        // <COUNTER name="a" counter="3" /> followed by a newline.
        StringBuffer buff = new StringBuffer(1024);        
        buff.append("<COUNTER ");
        
        String[] names = getFieldsName();
        
        try {
            for (int i=0; i<names.length; i++) {

                buff.append(names[i]);
                buff.append("=\"");

                Object fieldVal = getField(names[i]);
                
                // A missing getter or a null value yields an empty attribute rather than the text
                // null.
                if (fieldVal == null) fieldVal = "";
                
                buff.append(escapeXml(fieldVal.toString()));
                buff.append("\" ");
            }
        } catch (Exception e) {
            // The element is still closed after an error, so the output may hold only the
            // attributes written so far.
            logger.error("Reflection API", e);
        }
                
        
        buff.append("/>\n");
        return buff.toString();
    }
    
    /**
     * Escapes the characters that would break a double-quoted attribute; apostrophes pass through
     * because values always sit inside double quotes.
     */
    private static String escapeXml(String s) {
        
        StringBuffer out = new StringBuffer(s.length());
        for (int i=0; i<s.length(); i++) {
            char ch = s.charAt(i);
            switch (ch) {
                case '&': out.append("&amp;");  break;
                case '<': out.append("&lt;");   break;
                case '>': out.append("&gt;");   break;
                case '"': out.append("&quot;"); break;
                default:  out.append(ch);
            }
        }
        return out.toString();
    }
    
    /**
     * 
     * @param primitiveClassName
     * @return wrapper class of the primitive type, or null if unknown
     * @throws ClassNotFoundException
     */
    private Class getClassFromPrimitive(String primitiveClassName) 
        throws ClassNotFoundException {
        
        Class wrapper = null;
        // Class.toString() of a primitive class is the bare keyword, such as int or boolean, so
        // the first letter picks the wrapper, and b is split on its second letter into boolean and
        // byte; an unlisted name returns null.
        switch (primitiveClassName.charAt(0)) {
        
            case 'b': if (primitiveClassName.charAt(1) == 'o') {
                          wrapper = Class.forName("java.lang.Boolean");
                      }
                      else          {
                          wrapper = Class.forName("java.lang.Byte");
                      }
                      break;
            case 'c': wrapper = Class.forName("java.lang.Character");
                      break;
            case 'd': wrapper = Class.forName("java.lang.Double");
                      break;
            case 'f': wrapper = Class.forName("java.lang.Float");
                      break;         
            case 'i': wrapper = Class.forName("java.lang.Integer");
                      break;                           
            case 'l': wrapper = Class.forName("java.lang.Long");
                      break;
            case 's': wrapper = Class.forName("java.lang.Short");
                      break;
            case 'v': wrapper = Class.forName("java.lang.Void");
                      break;    
        }                
        return wrapper;    
    }

    /**
     * Sets fields from the attributes of the given node
     *
     * @param node
     * @return this counter
     */
    public Object setFromXML(Node node) {
        
        Object obj = null;
                        
        NamedNodeMap map = node.getAttributes();
        int iLen = map.getLength();                                 
        for (int i=0; i<iLen; i++) {
            Node aTrib = map.item(i);
            
            // Both the attribute name and its value are trimmed before lookup and conversion.
            String val = aTrib.getNodeValue().trim();
            
            setField(aTrib.getNodeName().trim(), val);            
        }        
                
        // Returns this so a caller can create and fill a counter in one expression.
        return this;
    }
    
    /**
     * @return String[] array of fields/parameters names
     */
    protected abstract String[] getFieldsName();
    
    /**
     * 
     * @param name
     * @return field value from getter
     */
    public Object getField(String name) {
        
        // getMethods returns public methods, inherited ones included, in no particular order, so
        // only public getters are found.
        Method[] methArr = getClass().getMethods();
        Method   meth    = null;
        
        for (int i=0; i<methArr.length; i++) {
            meth = methArr[i];
            
            // search "get*" method
            boolean equalsTo  = meth.getName().equalsIgnoreCase("get"+name);
            // search "is*" method
            equalsTo |= meth.getName().equalsIgnoreCase("is"+name);
            
            // Matching ignores case, so name counter finds getCounter; the first get or is match
            // wins.
            if (equalsTo) {
                break;
            }
            meth = null;
        }
        
        Object res = null;
        if (meth != null) {
            try {                
                // Invoked with no arguments; a getter that needs parameters throws, which is
                // logged and leaves null.
                res = meth.invoke(this, null);
                
            } catch(Exception e) {
                logger.error("getGetter", e);
            }
        }
        
        return res;
    }
    
    /**
     * Sets field value through its setter, converting it from a string
     * 
     * @param name
     * @param value
     */
    public void setField(String name, String value) {
        
        Method[] methArr = getClass().getMethods();
        Method   meth    = null;
        
        for (int i=0; i<methArr.length; i++) {
            meth = methArr[i];
            // Case-insensitive match on set plus the name, e.g. counter matches setCounter; with
            // overloaded setters, whichever one getMethods lists first is used.
            if (meth.getName().equalsIgnoreCase("set"+name)) {
                break;
            }
            meth = null;
        }
        
        if (meth != null) {
            try {
                
                // Only the first parameter is filled, so the setter must take exactly one
                // argument.
                Class clazz   = meth.getParameterTypes()[0];
                
                if (clazz.isPrimitive()) {
                    // Primitive parameters are boxed to their wrapper so that a String constructor
                    // can be looked up.
                    clazz = getClassFromPrimitive(clazz.toString());
                }
                
                Constructor c = clazz.getConstructor( new Class[] { String.class } );
                Object[]    p = new Object[1];
                
                // Converts the text with the type's String constructor, e.g. 42 for
                // setCounter(long) becomes a Long, which invoke unboxes; non-numeric text throws,
                // is logged below, and leaves the field unchanged.
                p[0] = c.newInstance( new Object[] { value } );
                
                meth.invoke(this, p);

            } catch(Exception e) {

                logger.error("setToSetter", e);
            }
        }
    }
}
