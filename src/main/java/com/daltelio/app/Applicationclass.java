/*
 * Empty Application subclass; the platform's default application behavior applies unchanged.
 */
package com.daltelio.app;

import android.app.Application;

public class Applicationclass
        extends Application {
}
