package com.ixbevel.jfmud;

import android.app.Application;

/**
 * Representa a classe principal do jfcliente para android!
 *
 */
public class App extends Application {
}
