/*
 * Groups one RSRequest with the DFRequest entries that go with it. The list starts empty rather
 * than null, but setDfRequestArrayList can replace it with any list, null included, and the getter
 * hands out the live list.
 */
package com.ixbenix.rsda.json;

import java.io.Serializable;
import java.util.ArrayList;

public class Draft implements Serializable {
    private RSRequest rsRequest;

    private ArrayList<DFRequest> dfRequestArrayList = new ArrayList<>();

    public RSRequest getRsRequest() {
        return rsRequest;
    }

    public void setRsRequest(RSRequest rsRequest) {
        this.rsRequest = rsRequest;
    }

    public ArrayList<DFRequest> getDfRequestArrayList() {
        return dfRequestArrayList;
    }

    public void setDfRequestArrayList(ArrayList<DFRequest> dfRequestArrayList) {
        this.dfRequestArrayList = dfRequestArrayList;
    }
}
