package cz.dorvezo.data;

/**
 * One row of a settings list: the label shown to the user and the value it stands for.
 */
public class ItemData<T> {
    public final String label;
    public final T data;
    /** Whether the row is ticked (what it stands for is on). */
    public boolean checked;

    /**
     * Rows start unchecked; callers set checked after building them.
     */
    public ItemData(String label, T data) {
        this.label = label;
        this.data = data;
    }
}
