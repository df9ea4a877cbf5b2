/*
 * Subclass that gives the 1x1 widget size its own receiver.
 */
package com.torbefen.torbefen_app;

public final class HomeWidget1x1 extends HomeWidgetProvider {
}
