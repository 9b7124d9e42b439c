package com.almero.filemanager_extend;

/**
 * A file-choosing screen, as the list and grid adapters tell it apart from MainView.
 */
public abstract class FileChooser extends FileBrowserActivity {
}
