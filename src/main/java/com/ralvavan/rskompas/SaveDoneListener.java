/*
 * Callback interface whose one method, onSaveDrugsDone, takes no arguments.
 */
package com.ralvavan.rskompas;

public interface SaveDoneListener {

    void onSaveDrugsDone();
}
