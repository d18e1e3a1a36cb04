package com.app.core;

import java.io.OutputStream;

/**
 * The app's core. The app creates it and sets the output that received BLE data goes to.
 */
public class AppCore {

    public static AppCore instance;

    public OutputStream output;
}
