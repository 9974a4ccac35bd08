/*
 * Serializable record of one retailer's local store. It holds the store's identifier, name, price,
 * address, contact details and distance as text, plus its longitude, latitude and URL, and exposes
 * most of them through getters.
 */
package com.valterio.android.objects;

import java.io.Serializable;

public class localStoresData implements Serializable {
    
    private static final long serialVersionUID = -6561846125972955685L;
    
    /**
     * This is a boxed Integer starting at 0, so it can also be assigned null; getretID returns it
     * unboxed-free as an Integer.
     */
    public Integer     retID = 0;
    public String     retName = "";
    public String     retPrice = "";
    public String     retAddress = "";
    public String     retPostCode = "";
    public String     retPostCity = "";
    public String     retEmail = "";
    /**
     * Distance is kept as text, not as a number, and is exposed through getRetDistance.
     */
    public String     retDistanse = "";
    public String retPhone = "";
    
    /**
     * retLong and retLati are 0.0 until assigned; retUrl starts as null and has no getter.
     */
    public double retLong;
    public double retLati;
    public String retUrl;
    
    public Integer getretID() {
        return retID;
    }
    
    public String getRetName() {
        return retName;
    }
    
    public String getRetPrice() {
        return retPrice;
    }
    
    public String getRetAddress() {
        return retAddress;
    }
    
    public String getRetPostCode() {
        return retPostCode;
    }
    
    public String getRetPostCity() {
        return retPostCity;
    }
    
    public String getRetEmail() {
        return retEmail;
    }
    
    public String getRetDistance() {
        return retDistanse;
    }
    
    public double getRetLong() {
        return retLong;
    }
    
    public double getRetLati() {
        return retLati;
    }
    
    public String getRetPhone() {
        return retPhone;
    }
    
    
    
}
