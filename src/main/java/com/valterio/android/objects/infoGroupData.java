/*
 * Serializable named group of InfoData entries. The list starts empty, and getListOfProp returns
 * the field itself, so changes made through that list change the group.
 */
package com.valterio.android.objects;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class infoGroupData implements Serializable {

    private static final long serialVersionUID = -6561739135472955685L;
    public String groupName = "";
    public ArrayList<InfoData> listOfData = new ArrayList<InfoData>();

    public String getGroupName() {
        return groupName;
    }

    public List<InfoData> getListOfProp() {
        return listOfData;
    }
    
    
    
}
