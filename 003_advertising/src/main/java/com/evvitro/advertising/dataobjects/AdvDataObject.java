/*
 * Gives data objects reflective get and set by field name, driven by the descriptor array each
 * subclass returns. setField converts a value through the optional translator and the field type's
 * String constructor. getField reads a field back as a string and translates it the other way. The
 * map and XML helpers loop over the descriptor and call these two, so a field outside the
 * descriptor is never copied. controlReadOnly, which callers set around a bulk copy, makes
 * setField refuse read-only fields.
 */
package com.evvitro.advertising.dataobjects;

import com.evvitro.advertising.dataapi.IDataObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public abstract class AdvDataObject implements IDataObject {
  
  /** Logger */
  protected static Logger logger = Logger.getLogger(AdvDataObject.class);
  
  public static final int ENABLED = 1;
  public static final int DISABLED = 0;
  
  protected boolean controlReadOnly = false;

  /**
   * Returns the descriptors of the object's fields.
   * Implemented by each concrete data object class.
   */
  protected abstract AdvFieldDescriptor[] getDescriptor();
  protected abstract AbstractTranslator getTranslator();

  
  /**
   * Maps a primitive type name such as "int" to its wrapper class, so setField can look up a
   * String constructor. The 'b' case checks the second letter to tell boolean from byte, and an
   * unknown name gives null.
   */
  private Class getClassFromPrimitive(String primitiveName) throws ClassNotFoundException {
    
    switch(primitiveName.charAt(0)) {
      case 'b':
        if(primitiveName.charAt(1) == 'o') {
          return Class.forName("java.lang.Boolean");
        }
        else {
          return Class.forName("java.lang.Byte");
        }
      case 'c':
        return Class.forName("java.lang.Character");
      case 'd':
        return Class.forName("java.lang.Double");
      case 'i':
        return Class.forName("java.lang.Integer");
      case 'l':
        return Class.forName("java.lang.Long");
      case 's':
        return Class.forName("java.lang.Short");
      case 'f':
          return Class.forName("java.lang.Float");
      case 'v':
        return Class.forName("java.lang.Void");
      default:
        return null;
    }
    
    
  }

  
  public boolean isControlReadOnly() {
    return controlReadOnly;
  }
  
  public void setControlReadOnly(boolean controlReadOnly) {
    this.controlReadOnly = controlReadOnly;
  }
  
  protected int getFldIndex(String fldname) {
    AdvFieldDescriptor[] flds = getDescriptor();
    int fldindex = -1;
    
    // Returns the index of the first descriptor whose name matches, or -1 when none does.
    for(int i=0; i<flds.length; i++)
    {
      if (((AdvFieldDescriptor) flds[i]).name.equals(fldname)) {
        fldindex = i;
        break;
      }
    }
    
    return fldindex;
  }

  /**
   * Universal method for object field setting
   * This method should replace manual setter for each object class
   */

  public boolean setField(String fldname, Object value) {
    AdvFieldDescriptor[] flds = getDescriptor();
    int fldindex = getFldIndex(fldname); 
    
    if ( controlReadOnly ) { 
      // While controlReadOnly is on, fldname must be in the descriptor, since its index is used
      // directly.
      if (flds[fldindex].readonly) return false;
    }
      
      // Null or empty values return false and change nothing, so a blank form field keeps the
      // existing value.
      if (value == null || value.toString() == null || value.toString().length() == 0)
        return false;
      
      //  translate value
      AbstractTranslator translator = getTranslator();
      if(translator!=null) value = translator.translate(fldname, value, true, this);

      
      Class attrclass = null;
      Field f = null;
      Class DataObjectClass = this.getClass();

      try {
        // Only fields declared in the runtime class itself are found, not inherited ones.
        f = DataObjectClass.getDeclaredField(fldname);
        //  translate types from primititve to class types
        Class attrtype = null;
        if(f.getType().isPrimitive()) {
          attrtype = getClassFromPrimitive(f.getType().toString());
        }
        else attrtype = f.getType(); 
        // The field type, or its wrapper, needs a String constructor, and the translated value
        // must still be a String. For example, abonentId "42" becomes Integer("42"), and Field.set
        // unwraps it into the int field. Any reflection failure is logged and returns false.
        Constructor c = attrtype.getConstructor(new Class[]{String.class});

        Object fieldvalue = c.newInstance( new Object[]{ value });
        f.set(this, fieldvalue);
      }catch (Exception ex) {
        logger.error(ex);
        return false;
      }
      return true;
  }

  /**
   * Universal method for field getting
   * @param fldname
   * @return field value as string, translated if a translator is set
   */
  public Object getField(String fldname) {
    Object result = "";
    Class DataObjectClass = this.getClass();

    try {
      Field f = DataObjectClass.getDeclaredField(fldname);
      result = f.get(this);
      // A null field reads as an empty string. On a reflection failure the result stays the empty
      // string, and the translator still runs on it.
      if(result==null) result = "";
      else result = result.toString();

    } catch (Exception ex) {
      ex.printStackTrace();
    }
    
    AbstractTranslator translator = getTranslator();
    if(translator!=null) result = translator.translate(fldname, result, false, this);

    return result;
  }

  protected void putToHashMap(Map map) {
    AdvFieldDescriptor[] flds = getDescriptor();

    // Map keys are the descriptor names, and the values are the strings from getField.
    for(int i=0; i<flds.length; i++)
      map.put(flds[i].name, getField(flds[i].name));
  }

  protected void getFromHashMap(Map map) {
    AdvFieldDescriptor[] flds = getDescriptor();
    Object value = null;

    for(int i=0; i<flds.length; i++) {
      // A missing key yields null, which setField ignores, so absent entries keep the current
      // value.
      value = map.get(flds[i].name);
      setField(flds[i].name, value);
    }
  }

  public String[] getFldNames()
  {
    AdvFieldDescriptor[] flds = getDescriptor();
    String[] result = null;
    
    // A null descriptor gives a null result rather than an empty array.
    if(flds != null)
    {
      result = new String[flds.length];
      for(int i=0; i<result.length; i++)
        result[i] = flds[i].name;
    }
    
    return result;
  }

  public String toXMLattributes() {
    AdvFieldDescriptor[] attrs = getDescriptor();
    String result = "";
    String attrstr = null;
    Object attror = null;

    for(int i=0; i<attrs.length; i++) {
      
      attror = getField(attrs[i].name);
      attrstr = attror.toString();
      
      // Each attribute gets a leading space, so number 123 and abonentId 7 give ' number="123"
      // abonentId="7"'.
      result += " " + attrs[i].name + "=" + "\"" + escapeAttribute(attrstr) + "\"";
    }
    
    return result;
  }

  /**
   * Escapes the five XML special characters so a value cannot close its quoted attribute. For
   * example, a"b becomes a&quot;b.
   */
  private static String escapeAttribute(String value) {
    StringBuffer buf = new StringBuffer(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      switch (c) {
        case '&': buf.append("&amp;"); break;
        case '<': buf.append("&lt;"); break;
        case '>': buf.append("&gt;"); break;
        case '"': buf.append("&quot;"); break;
        case '\'': buf.append("&#39;"); break;
        default: buf.append(c);
      }
    }
    return buf.toString();
  }

  protected void getFromXML(org.w3c.dom.Node xmlnode) {
    AdvFieldDescriptor[] flds = getDescriptor();
    Object value = null;
    Node node = null;
    String stringvalue = null;
    
    NamedNodeMap map = xmlnode.getAttributes(); 
    
    for(int i=0; i<flds.length; i++) 
    {
      // Absent attributes and null values are skipped. Values are trimmed before setField, which
      // ignores them if the trimmed value is empty.
      node = map.getNamedItem(flds[i].name);
      
      if(node == null) continue;
      
      stringvalue = node.getNodeValue();
      
      if(stringvalue == null) continue;
      
      stringvalue = stringvalue.trim();

      setField(flds[i].name, stringvalue);
    }
  }
}
