/*
 * Carries a to string and an Integer digits value, which stays null until set, so unboxing it
 * without a check throws NullPointerException.
 */
package com.calnetor.paas.model.common;

public class VerifySMS {
    private String to;
    private Integer digits;


    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public Integer getDigits() {
        return digits;
    }

    public void setDigits(Integer digits) {
        this.digits = digits;
    }
}
