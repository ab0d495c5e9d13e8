package com.evvitro.advertising.dataobjects;

/**
  TranslatorBanner - content all converting-methods for convertable
  Banner or collecton of banners fields from java-object to "display data-object"
  and from "display data-object" to java-object.

 Because DataObject is interface, become there for logic, atomic
 operation over data-objects i made virtual method "translate", aim
 witch is to understand what must be returned and how, by given
 pair of parameters.
 */
class TranslatorBanner extends AbstractTranslator
{

  /**
   * object must be a String, or the cast throws. For "text", obj2 must be a Banner whose text is
   * set as a side effect, and the value comes back unchanged. Other names pass through as is.
   */
  public Object translate(String what, Object object, boolean forward, Object obj2)
  {
    Object returned = (String)object;
    String name  = what;

    if(name.equalsIgnoreCase("activationDateTime"))
    {
      returned = reformTimestampToString((String)returned,forward);
    }
    else
    {
      if(name.equalsIgnoreCase("text"))
      {
        Banner banner = (Banner)obj2;
        banner.setText((String)object);
      }

    }
    return returned;

  }
}
