/*
 * Collects DN attributes so that each name keeps the order of its first appearance in keys, while
 * items maps it to all its values. For CN=a,OU=x,OU=y, keys yields CN then OU, getItems("OU")
 * gives [x, y] and getItem("OU") gives x.
 */
package com.obrenor.cert;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * DN中的属性名（CN、O、OU、C……）及其取值，按DN中的顺序保存。
 */
public class Names {

    /**
     * Names in first-seen order; a repeated name is not added again.
     */
    private Vector keys = new Vector();

    /**
     * Maps each name to a Vector of its values, which is never empty once created.
     */
    private Hashtable items = new Hashtable();

    /**
     * 增加一个属性值。
     * @param name  属性名
     * @param value 属性值
     */
    public void addItem(String name, String value) {
        Vector values = (Vector) items.get(name);
        if (values == null) {
            values = new Vector();
            items.put(name, values);
            keys.add(name);
        }
        values.add(value);
    }

    /**
     * @param name 属性名
     * @return 该属性的第一个值，没有时返回null
     */
    public String getItem(String name) {
        Vector values = (Vector) items.get(name);
        return values == null ? null : (String) values.elementAt(0);
    }

    /**
     * @param name 属性名
     * @return 该属性的所有值，没有时返回null
     */
    public Vector getItems(String name) {
        // Returns the stored Vector itself, so changes made through it alter this object.
        return (Vector) items.get(name);
    }

    /**
     * @return 按DN顺序排列的属性名
     */
    public Enumeration keys() {
        return keys.elements();
    }
}
