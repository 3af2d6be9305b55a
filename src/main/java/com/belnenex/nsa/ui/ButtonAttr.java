package com.belnenex.nsa.ui;

/**
 * Look of a button that "autoFrame" moves into a TagView. Colors are hex strings; sizes are
 * pixels. Unset colors are null and unset sizes 0.
 */
public class ButtonAttr {
    private String tag;
    private int id;
    private String text = "";
    private String textColor;
    private int cornerRadius;
    private String borderColor;
    private int borderWidth;

    public String getTag() {
        return tag;
    }

    /**
     * The viewId of the button, so the tag's view is still found by it.
     */
    public void setTag(String tag) {
        this.tag = tag;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getTextColor() {
        return textColor;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    public int getCornerRadius() {
        return cornerRadius;
    }

    public void setCornerRadius(int cornerRadius) {
        this.cornerRadius = cornerRadius;
    }

    public String getBorderColor() {
        return borderColor;
    }

    public void setBorderColor(String borderColor) {
        this.borderColor = borderColor;
    }

    public int getBorderWidth() {
        return borderWidth;
    }

    public void setBorderWidth(int borderWidth) {
        this.borderWidth = borderWidth;
    }
}
