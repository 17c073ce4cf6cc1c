/*
 * Builds a GrammarUnit from downloaded data: it extends the base download queue with the
 * explanation page, then turns the listening and quiz download results into a ListeningDialog and
 * a Quiz and wraps them with the unit metadata.
 */
package com.velbetec.speechtrainer.edusoft.unit.builder;

import com.velbetec.speechtrainer.edusoft.unit.GrammarUnit;
import com.velbetec.speechtrainer.unit.ListeningDialog;
import com.velbetec.speechtrainer.unit.Quiz;
import com.velbetec.speechtrainer.unit.UnitMetadata;
import com.velbetec.speechtrainer.unit.builders.ItemToDownload;
import com.velbetec.speechtrainer.unit.builders.ListeningUnitBuilderAlgorithm;

import java.io.IOException;
import java.util.Queue;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class GrammarUnitBuilderAlgorithm extends ListeningUnitBuilderAlgorithm {
    public GrammarUnitBuilderAlgorithm(UnitMetadata md)
    {
        super(md);
    }

    @Override
    protected Queue<ItemToDownload> getInitialItemsToDownload()
    {
        Queue<ItemToDownload> itemsToDownload = super.getInitialItemsToDownload();
        // Added on top of the base items rather than replacing them, unlike the idiom builder.
        itemsToDownload.add(new ExplanationDownloadItem());
        return itemsToDownload;
    }

    @Override
    public Object buildObject() throws IOException, SAXException, ParserConfigurationException
    {
        // Explanation.htm is not parsed here; the unit refers to it only by file path.
        ListeningDialog listen = new ListeningDialog(mUnitMetadata.getStoragePath(), mListeningData.getDownloadResult());
        Quiz quiz = new Quiz(mQuizData.getDownloadResult());
        return new GrammarUnit(mUnitMetadata, quiz, listen);
    }
}
