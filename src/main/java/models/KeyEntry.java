package models;

/**
 * A key the PC side can press: the name shown in the spinners and its key code.
 */
public class KeyEntry {
    public String name;
    public int keyCode;

    public KeyEntry(String name, int keyCode) {
        this.name = name;
        this.keyCode = keyCode;
    }

    /**
     * ArrayAdapter rows show toString(), so the spinners show the name.
     */
    @Override
    public String toString() {
        return name;
    }
}
