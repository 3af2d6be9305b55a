package com.belnenex.nsa.ui;

/**
 * Look of a label as collected while its attributes are applied. Colors are hex strings, the
 * font size is in dp and the corner radius in pixels.
 */
public class TextAttr {
    private String tag;
    private int id;
    private String text = "";
    private String textColor;
    private float fontSize;
    private boolean bold;
    private int cornerRadius;
    private String backgroundColor;

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }

    public void setCornerRadius(int cornerRadius) {
        this.cornerRadius = cornerRadius;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }
}
