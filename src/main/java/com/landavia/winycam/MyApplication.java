/*
 * An Application subclass that adds no behaviour of its own.
 */
package com.landavia.winycam;

import android.app.Application;

public class MyApplication extends Application {
}
