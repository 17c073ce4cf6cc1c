/*
 * Download item for the Explanation.htm file that EDOUnit points its topic page at.
 */
package com.velbetec.speechtrainer.edusoft.unit.builder;

import com.velbetec.speechtrainer.unit.builders.ItemToDownload;

public class ExplanationDownloadItem extends ItemToDownload {

    protected ExplanationDownloadItem(){
        super("Explanation.htm");
    }
}
