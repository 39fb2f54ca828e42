package com.veldazo.viewbuilder.app.json;

/**
 * Interface for objects that provide their own JSON text
 *
 */
public interface JSONString {

    /**
     * Returns the json representation of the object
     *
     * @return the JSON text of the object
     */
    public String toJSONString();
}
