package ch.tordevia.passsecurium.core.model;

/**
 * Abstract base for key items.
 * Its toString gives the title of the item.
 */
public abstract class BaseKeyItem implements IKeyItem {

    /**
     * String conversion yields the title, or null when no title is set.
     */
    @Override
    public String toString() {
        return this.getTitle();
    }
}
