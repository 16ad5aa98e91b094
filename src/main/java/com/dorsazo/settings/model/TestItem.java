package com.dorsazo.settings.model;

/**
 * One row of the network diagnosis: its text and state (0 running, 1 ok, 2 failed).
 */
public class TestItem {
    public final String text;
    public final int state;

    public TestItem(String text, int state) {
        this.text = text;
        this.state = state;
    }
}
