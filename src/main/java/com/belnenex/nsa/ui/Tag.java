package com.belnenex.nsa.ui;

/**
 * One entry of a TagView: the id of the view it stands for, its kind and its look.
 */
public class Tag {
    public enum TagType {
        BUTTON
    }

    private final int id;
    private final TagType type;
    private final ButtonAttr buttonAttr;

    public Tag(int id, TagType type, ButtonAttr buttonAttr) {
        this.id = id;
        this.type = type;
        this.buttonAttr = buttonAttr;
    }

    public int getId() {
        return id;
    }

    public ButtonAttr getButtonAttr() {
        return buttonAttr;
    }
}
