/*
 * Bean of four separate string properties about one return value, each read and written through
 * its own getter and setter with no checks, defaults or conversion, so null is kept as given.
 */
package com.quaralia.dxp.assembly.domain;

public class ReturnValueLink {
    private String returnValue;
    private String returnValueNewName;
    /**
     * Stored as text; nothing here parses it or checks it against returnValueDefaultType.
     */
    private String returnValueDefault;
    private String returnValueDefaultType;

    public String getReturnValue() {
        return returnValue;
    }

    public void setReturnValue(String returnValue) {
        this.returnValue = returnValue;
    }

    public String getReturnValueNewName() {
        return returnValueNewName;
    }

    public void setReturnValueNewName(String returnValueNewName) {
        this.returnValueNewName = returnValueNewName;
    }

    public String getReturnValueDefault() {
        return returnValueDefault;
    }

    public void setReturnValueDefault(String returnValueDefault) {
        this.returnValueDefault = returnValueDefault;
    }

    public String getReturnValueDefaultType() {
        return returnValueDefaultType;
    }

    public void setReturnValueDefaultType(String returnValueDefaultType) {
        this.returnValueDefaultType = returnValueDefaultType;
    }

}
