package cards;

/**
 * A selectable card; position is its selection order, or -1 while not selected.
 */
public class Card {
    public int position = -1;
    public String label;
}
