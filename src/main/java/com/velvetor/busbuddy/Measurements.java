/*
 * Plain mutable holder for column count, text width, font size and right margin.
 */
package com.velvetor.busbuddy;

public class Measurements {
    public int columns, textwidth;
    public float fontsize;
    public int rightMargin;
}
