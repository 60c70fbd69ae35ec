/*
 * Serializable holder for the single PointName string of the nested Offset object shown in the
 * sample below.
 */
package com.ixbenix.rsda.json;

import java.io.Serializable;

public class Offset implements Serializable {
    /*
         "Offset":   {
                       "PointName": "XXX"
          },
     */

    private String PointName;

    public String getPointName() {
        return PointName;
    }

    public void setPointName(String pointName) {
        PointName = pointName;
    }
}
