/*
 * Callback interface: refresh receives a SearchResult, refreshAttr takes no arguments.
 */
package com.almero.filemanager_extend.search.engine;

public interface IRefresh {

    public void refresh(SearchResult result);

    public void refreshAttr();
}
