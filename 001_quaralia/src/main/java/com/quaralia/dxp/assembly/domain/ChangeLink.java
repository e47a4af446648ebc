/*
 * Carries a change result string and an array of field names; the accessors store and return the
 * same array reference, so an edit made through either side is shared.
 */
package com.quaralia.dxp.assembly.domain;

public class ChangeLink {
    private String changeResult;
    private String[] changeFileds;

    public String getChangeResult() {
        return changeResult;
    }

    public void setChangeResult(String changeResult) {
        this.changeResult = changeResult;
    }

    public String[] getChangeFileds() {
        return changeFileds;
    }

    public void setChangeFileds(String[] changeFileds) {
        this.changeFileds = changeFileds;
    }

}
