/*
 * Holds one number-to-name pair with a date; the getters turn a null name or number into an empty
 * string.
 */
package com.ellator.ctitogo.ui.main;

public class NameItem
{
    public  String  name;
    public  String  number;
    public  long    date = 0;

    public  NameItem()
    {
    }

    public  String  getName()
    {
        return (name != null) ? name : "";
    }

    public  String  getNumber()
    {
        return (number != null) ? number : "";
    }
}
