// Replacement of the wheel-view library (no registry serves it): a wheel item with a text.
package jsc.kit.wheel.base;

public class WheelItem implements IWheel {
    private final String showText;

    public WheelItem(String showText) {
        this.showText = showText;
    }

    @Override
    public String getShowText() {
        return showText;
    }
}
