/*
 * Stores one answer option as either a file value or a text value, chosen by a type string;
 * getValue returns whichever was set.
 */
package com.belnenex.nsa.model;

public class DataCollectionOption {
    private int id;
    private String file = "";
    private String text = "";

    public DataCollectionOption(int id, String value, String type) {
        this.id = id;
        setValue(value, type);
    }

    public int getId() {
        return id;
    }

    public String getFile() {
        return file;
    }

    public String getText() {
        return text;
    }

    public String getValue() {
        return file.isEmpty() ? text : file;
    }

    /**
     * The types image, video and gif and an empty type go to file, and any other type goes to
     * text. Clearing both first leaves only one filled, and a null type throws
     * NullPointerException.
     */
    public void setValue(final String value, final String type) {
        resetValue();
        if (type.equals("image") || type.equals("video") || type.equals("gif") || type.isEmpty()) {
            file = value;
        } else {
            text = value;
        }
    }

    private void resetValue() {
        file = "";
        text = "";
    }
}
