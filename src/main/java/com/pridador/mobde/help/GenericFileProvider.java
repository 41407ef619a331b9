package com.pridador.mobde.help;

import android.support.v4.content.FileProvider;

/***
 * Clase vacía sólo para definir un FileProvider
 */
public class GenericFileProvider extends FileProvider {
}
