/*
 * Describes one SIM: carrier and display names, number, ICC ID and three integer indexes. Strings
 * start empty, and the getters return an empty string if a field is later set to null.
 */
package com.ellator.ctitogo.ui.main;

public class SimItem
{
    public  String  simCarrName = "";
    public  String  simDispName = "";
    public  String  simNumber = "";
    public  String  simIccID = "";
    public  int     simID = 0;
    public  int     simSlot = 0;
    public  int     simIdx = 0;

    public SimItem()
    {
    }

    public  String  getCarrName()
    {
        return (simCarrName != null) ? simCarrName : "";
    }

    public  String  getDispName()
    {
        return (simDispName != null) ? simDispName : "";
    }

    public  String  getNumber()
    {
        return (simNumber != null) ? simNumber : "";
    }

    public  String  getIccID()
    {
        return (simIccID != null) ? simIccID : "";
    }
} // SimItem
