package models;

/**
 * A button look: the drawable names shown when the button is up (normal) and held (pressed).
 */
public class ButtonImage {
    public String normalName, pressedName;

    public ButtonImage(String normalName, String pressedName) {
        this.normalName = normalName;
        this.pressedName = pressedName;
    }
}
