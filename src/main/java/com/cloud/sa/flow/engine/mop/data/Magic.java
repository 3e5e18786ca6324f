// The hidden strings that magic1 and magic2 stand for are not part of this source:
// the fields carry no value and crypt decodes nothing.
package com.cloud.sa.flow.engine.mop.data;

public class Magic {
    public static String magic1;
    public static String magic2;

    public static String crypt(String magic) {
        throw new UnsupportedOperationException("not part of this source");
    }
}
