/*
 * Builds the list of rank definitions from two app assets. First the strings file is parsed into a
 * map from string id to text, then the ranks file is parsed with a SAX handler that looks up each
 * rank's tip text in that map. Grade elements set the grade that the Rank elements after them
 * receive, and each Rank element becomes a dialog- or sentence-conditioned rank in document order.
 * A parser configuration, SAX or IO failure leaves Ranks empty instead of throwing.
 */
package com.velbetec.speechtrainer.userdata.ranking;

import android.content.Context;

import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.unit.builders.ResourceItemToDownload;
import com.velbetec.speechtrainer.unit.builders.StringsDownloadItem;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class RankingBuilder {
    private static final String TAG = "SP_ST RankXml";
    /**
     * Read-only view in the order the Rank elements appear in ranks.xml; empty when loading
     * failed.
     */
    public final Collection<Rank> Ranks;
    private final Context mContext;

    public RankingBuilder(Context applicationContext) {
        Collection<Rank> ranks;
        mContext = applicationContext;

        try {
            SAXParserFactory factory;
            SAXParser parser;

            // Load the strings
            StringsDownloadItem.StringsSaxHandler stringsHandler = new StringsDownloadItem.StringsSaxHandler();
            factory = SAXParserFactory.newInstance();
            // Namespace awareness is needed because the ranks handler matches on localName, which
            // a non-namespace-aware parser need not fill in.
            factory.setNamespaceAware(true);
            parser = factory.newSAXParser();
            InputStream inputStream = mContext.getAssets().open("rank/ranks_strings.xml");
            try {
                parser.parse(inputStream, stringsHandler);
            } finally {
                inputStream.close();
            }

            HashMap<String, String> stringsMap = new HashMap<>();
            for (ResourceItemToDownload.Resource aString : stringsHandler.Strings) {
                // Keys are the decimal text of each id so they can be matched directly against the
                // tipStringId attribute string.
                stringsMap.put(Integer.toString(aString.Id), aString.Value);
            }

            // Load the ranks
            RanksSaxHandler ranksHandler = new RanksSaxHandler(stringsMap);
            // A second parser from the same namespace-aware factory is used for the ranks file.
            parser = factory.newSAXParser();
            inputStream = mContext.getAssets().open("rank/ranks.xml");
            try {
                parser.parse(inputStream, ranksHandler);
            } finally {
                inputStream.close();
            }

            ranks = ranksHandler.Ranks;
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
            ranks = new ArrayList<>();
        } catch (SAXException e) {
            e.printStackTrace();
            ranks = new ArrayList<>();
        } catch (IOException e) {
            e.printStackTrace();
            ranks = new ArrayList<>();
        }
        this.Ranks = Collections.unmodifiableCollection(ranks);
    }

    private class RanksSaxHandler extends DefaultHandler {
        public final ArrayList<Rank> Ranks = new ArrayList<>();
        private final HashMap<String, String> mStringsMap;
        /**
         * Last Grade element seen; Rank elements take this value, so a grade must come before its
         * ranks in the XML, and ranks before any grade get null.
         */
        private Grade mCurrentGrade = null;

        public RanksSaxHandler(HashMap<String, String> stringsMap) {
            mStringsMap = stringsMap;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            super.startElement(uri, localName, qName, attributes);
            if (localName.equals("Grade")) {
                int level = Integer.parseInt(attributes.getValue("level"));
                String name = attributes.getValue("name");
                String iconResName = attributes.getValue("icon");
                // getIdentifier returns 0 when no matching drawable resource is found, so a bad
                // icon name gives a grade with id 0.
                int drawableId = mContext.getResources().getIdentifier(iconResName, "drawable", null);
                mCurrentGrade = new Grade(level, name, drawableId);
            } else if (localName.equals("Rank")) {
                int level = Integer.parseInt(attributes.getValue("level"));
                String conditionalType = attributes.getValue("condition");
                String nextLevelTipId = attributes.getValue("tipStringId");
                // An id absent from the strings map gives a null tip, which getNextRankTip will
                // return as is.
                String nextLevelTip = mStringsMap.get(nextLevelTipId);
                Rank rank = null;
                // The condition attribute is compared case-insensitively with the subclasses'
                // XML_CONDITION_TYPE constants.
                if (conditionalType.equalsIgnoreCase(RankDialogConditioned.XML_CONDITION_TYPE)) {
                    rank = new RankDialogConditioned(level, nextLevelTip, mCurrentGrade);
                } else if (conditionalType.equalsIgnoreCase(RankSentencesConditioned.XML_CONDITION_TYPE)) {
                    int count = Integer.parseInt(attributes.getValue("count"));
                    // -1 marks an absent score or difficulty attribute, which
                    // RankSentencesConditioned treats as no minimum.
                    int score = -1;
                    if (attributes.getValue("score") != null) {
                        score = Integer.parseInt(attributes.getValue("score"));
                    }
                    int difficulty = -1;
                    if (attributes.getValue("difficulty") != null) {
                        difficulty = Integer.parseInt(attributes.getValue("difficulty"));
                    }
                    rank = new RankSentencesConditioned(level, nextLevelTip, mCurrentGrade, count, score, difficulty);
                } else {
                    // A Rank with an unknown condition is logged and left out of Ranks.
                    SpLog.e(TAG, "Unknown rank condition type: " + conditionalType);
                }
                if (rank != null) {
                    Ranks.add(rank);
                }
            }
        }
    }
}
