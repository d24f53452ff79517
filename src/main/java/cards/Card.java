/*
 * Plain data holder; callers read and set its public fields directly.
 */
package cards;

/**
 * A selectable card; selectionIndex is its selection order, or -1 while not selected.
 */
public class Card {
    public int selectionIndex = -1;
    public String text;
}
