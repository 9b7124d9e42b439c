/*
 * Non-instantiable final class with a private constructor and no members.
 */
package com.almero.filemanager_extend.widget;

public final class Favorite {

    private Favorite() {}

}
