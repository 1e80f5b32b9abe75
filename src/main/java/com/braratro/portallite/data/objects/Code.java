package com.braratro.portallite.data.objects;

/**
 * One entry of a code list from api/codes/{type}: the code the server expects and the text shown
 * for it. toString gives the text, so spinners show it.
 */
public class Code implements Cloneable {

    private String code;

    private String value;

    public Code(String code, String value) {
        this.code = code;
        this.value = value;
    }

    public Code(Code code) {
        this(code.getCode(), code.getValue());
    }

    public String getCode() {
        return code;
    }

    public String getValue() {
        return value;
    }

    @Override
    public Code clone() throws CloneNotSupportedException {
        return (Code) super.clone();
    }

    @Override
    public String toString() {
        return value;
    }
}
