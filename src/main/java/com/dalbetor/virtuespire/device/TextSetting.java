/*
 * Setting that only carries a text message, on top of a base with id 0, no options and min and max
 * 1.
 */
package com.dalbetor.virtuespire.device;

public class TextSetting extends RangeSetting {
    private String text;
    public TextSetting(String message) {
        super(0,"",null,0,"",null);
        text = message;
    }

    public String getText() {
        return text;
    }
}
