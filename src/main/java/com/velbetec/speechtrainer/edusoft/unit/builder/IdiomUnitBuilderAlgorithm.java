/*
 * Builds an IdiomUnit: it replaces the base download queue with just a strings item and a
 * listening item, records which listening item arrives, and builds a ListeningDialog from its
 * result. No quiz is queued, matching IdiomUnit's quiz-less constructor.
 */
package com.velbetec.speechtrainer.edusoft.unit.builder;

import com.velbetec.speechtrainer.edusoft.unit.IdiomUnit;
import com.velbetec.speechtrainer.unit.ListeningDialog;
import com.velbetec.speechtrainer.unit.UnitMetadata;
import com.velbetec.speechtrainer.unit.builders.ItemToDownload;
import com.velbetec.speechtrainer.unit.builders.ListeningDownloadItem;
import com.velbetec.speechtrainer.unit.builders.ListeningUnitBuilderAlgorithm;
import com.velbetec.speechtrainer.unit.builders.StringsDownloadItem;

import java.util.LinkedList;
import java.util.Queue;

public class IdiomUnitBuilderAlgorithm extends ListeningUnitBuilderAlgorithm {
    public IdiomUnitBuilderAlgorithm(UnitMetadata md)
    {
        super(md);
    }

    @Override
    protected Queue<ItemToDownload> getInitialItemsToDownload()
    {
        // A fresh list, so none of the base class's items are queued.
        Queue<ItemToDownload> itemsToDownload = new LinkedList<ItemToDownload>();
        itemsToDownload.add(new StringsDownloadItem());
        itemsToDownload.add(new ListeningDownloadItem());
        return itemsToDownload;
    }

    @Override
    public Object buildObject() throws Exception
    {
        // Reads mListeningData, which onItemDownloaded points at the listening item queued here.
        ListeningDialog listen = new ListeningDialog(mUnitMetadata.getStoragePath(), mListeningData.getDownloadResult());
        return new IdiomUnit(mUnitMetadata, listen);
    }

    @Override
    protected void onItemDownloaded(ItemToDownload item)
    {
        // The reference check skips the instance already stored; any other ListeningDownloadItem
        // replaces it.
        if (item != mListeningData && item instanceof ListeningDownloadItem)
            mListeningData = (ListeningDownloadItem)item;
    }
}
