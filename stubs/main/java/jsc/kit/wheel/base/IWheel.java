// Replacement of the wheel-view library (no registry serves it): an item that a wheel column shows.
package jsc.kit.wheel.base;

public interface IWheel {
    String getShowText();
}
