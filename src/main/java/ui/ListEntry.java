/*
 * A plain holder whose default of -1 marks it as not selected until an order is assigned.
 */
package ui;

/**
 * A selectable link; selectionIndex is its selection order, or -1 while not selected.
 */
public class ListEntry {
    public int selectionIndex = -1;
    public String url;
}
