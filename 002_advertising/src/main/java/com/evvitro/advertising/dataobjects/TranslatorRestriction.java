package com.evvitro.advertising.dataobjects;

/**
  TranslatorRestriction - content all converting-methods for convertable
  Restriction or collecton of restriction fields from java-object to "display data-object"
  and from "display data-object" to java-object.

 Because DataObject is interface, become there for logic, atomic
 operation over data-objects i made virtual method "translate", aim
 witch is to understand what must be returned and how, by given
 pair of parameters.
 */

class TranslatorRestriction extends AbstractTranslator
{

  public TranslatorRestriction()
  {
  }

  /**
   * Names match case-insensitively, and forward selects the conversion direction. The two flags
   * convert between Integer and Boolean. Names not listed are returned unchanged.
   */
  public Object translate(String name, Object object, boolean forward, Object obj2)
  {
    Object returned = object;
    if(name.equalsIgnoreCase("lastClickTime"))
    {
      returned = reformTimestampToString(returned,forward);
    }
    else if(name.equalsIgnoreCase("periodBetween")||name.equalsIgnoreCase("endTime")||name.equalsIgnoreCase("beginTime"))
    {
      returned = reformTimeWithString(returned,forward);
    }
    else if(name.equalsIgnoreCase("periodRestriction")||name.equalsIgnoreCase("countersRestriction"))
    {
      returned = reformIntegerWithBoolean(returned,forward);
    }
    return returned;
  }
}
