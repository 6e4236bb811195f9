/*
 * Stores a background colour and a text colour as hex strings for each of five directions, N, E,
 * S, W and L, in one two-slot array per direction. Callers pass a direction string, and its first
 * letter picks the array; background is slot 0 and text is slot 1.
 */
package com.velvetor.busbuddy.model;

public class ColourScheme {
    public String ID;
    public String name;
    /**
     * Slot 0 holds the background and slot 1 the text; both start null until set.
     */
    public String N[] = new String[2];
    public String E[] = new String[2];
    public String S[] = new String[2];
    public String W[] = new String[2];
    public String L[] = new String[2];
    public ColourScheme() {
    }
    /**
     * Clones the five arrays, so later changes to the copy don't reach the source. ID and name
     * aren't copied and stay null.
     */
    public ColourScheme(ColourScheme copyThis) {
        this.N = copyThis.N.clone();
        this.E = copyThis.E.clone();
        this.S = copyThis.S.clone();
        this.W = copyThis.W.clone();
        this.L = copyThis.L.clone();
    }
    /**
     * Only the first character counts and the match is case sensitive, so "West" reads W but
     * "west" falls back to the N background. An empty direction throws from substring.
     */
    private String getColour(String direction, int componentType) {
        String firstLetter = direction.substring(0, 1);
        switch (firstLetter) {
            case "N":
                return N[componentType];
            case "E":
                return E[componentType];
            case "S":
                return S[componentType];
            case "W":
                return W[componentType];
            case "L":
                return L[componentType];
            default:
                return N[0];
        }
    }
    /**
     * A first letter that matches none of the five stores nothing.
     */
    private void setColour(String direction, int componentType, String hexValue) {
        String firstLetter = direction.substring(0, 1);
        switch (firstLetter) {
            case "N":
                N[componentType] = hexValue; break;
            case "E":
                E[componentType] = hexValue; break;
            case "S":
                S[componentType] = hexValue; break;
            case "W":
                W[componentType] = hexValue; break;
            case "L":
                L[componentType] = hexValue; break;
        }
    }
    public String getBackgroundColour(String direction) {
        return getColour(direction, 0);
    }
    public String getTextColour(String direction) {
        return getColour(direction, 1);
    }
    public void setBackgroundColour(String direction, String hexValue) {
        setColour(direction, 0, hexValue);
    }
    public void setTextColour(String direction, String hexValue) {
        setColour(direction, 1, hexValue);
    }
    public void setID(String ID) {
        this.ID = ID;
    }
    public String getID() {
        return ID;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
}
