/*
 * Plain holder for a key, value, label and short code; the constructor's int argument is not
 * stored.
 */
package com.norvato.sdk.analytics;

public class TaggedValue {
    public short code;
    public String key;
    public String label;
    public String value;

    public TaggedValue(int i, String key, String value, short code, String label) {
        this.key = key;
        this.value = value;
        this.code = code;
        this.label = label;
    }
}
