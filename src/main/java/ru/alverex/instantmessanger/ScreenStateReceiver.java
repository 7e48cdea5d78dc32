package ru.alverex.instantmessanger;

/**
 * Only named by an IMService field that is never assigned.
 */
public class ScreenStateReceiver {
}
