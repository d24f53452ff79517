package ui;

/**
 * A selectable link; position is its selection order, or -1 while not selected.
 */
public class ListEntry {
    public int position = -1;
    public String label;
}
