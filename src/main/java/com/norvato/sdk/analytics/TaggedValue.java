package com.norvato.sdk.analytics;

public class TaggedValue {
    public short code;
    public String key;
    public String label;
    public String value;

    public TaggedValue(int i, String str, String str2, short s, String str3) {
        this.key = str;
        this.value = str2;
        this.code = s;
        this.label = str3;
    }
}
