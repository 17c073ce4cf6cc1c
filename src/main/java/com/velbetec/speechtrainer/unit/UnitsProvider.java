package com.velbetec.speechtrainer.unit;

import com.velbetec.analytics.SpAnalytics;
import com.velbetec.common.SpLog;
import com.velbetec.lms.services.FailedLmsServiceCallException;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.downloader.Downloader;
import com.velbetec.speechtrainer.downloader.UnitDownloadStatusListener;
import com.velbetec.speechtrainer.sqlite.VelbeTecSQLiteConnection;
import com.velbetec.speechtrainer.unit.builders.Builder;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

/**
 * You can have only one instance of an implementing class at the process memory.
 * It is responsible for units download managing as well as for timely unit objects creation.
 * It is a factory from which you can retrieve units for later use.
 */
public abstract class UnitsProvider {

    /**
     * Placeholder handed out while a unit downloads; progress and failure are set only by the
     * provider's download callbacks.
     */
    public class DownloadingUnit extends Unit {

        private Exception mException = null;
        private int mItemsToDownload = 0;
        private int mItemsDownloaded = 0;

        DownloadingUnit(UnitMetadata md){
            super(md,false,false);
        }

        void setProgress(int downloaded, int total){
            mItemsDownloaded = downloaded;
            // A total of 0 is replaced by Metadata.UnitSize, so callers never see a zero total; -1
            // is kept as given.
            if(total == 0)
                mItemsToDownload = Metadata.UnitSize;
            else
                mItemsToDownload = total;
        }

        void setFailure(Exception ex){
            // Failure and cancel both set progress to -1/-1; only getFailureException tells them
            // apart, being non-null after a failure.
            mException = ex;
            setProgress(-1,-1);
        }

        public Exception getFailureException(){
            return mException;
        }

        public int getTotalItemsToDownload(){
            return mItemsToDownload;
        }

        public int getItemsDownloaded(){
            return mItemsDownloaded;
        }

    }

    /**
     * Create an instance of UnitsProvider and saves it in this class as static member.
     * Once you created an instance you can call getInstance().
     * @param sql SQL storage object for storing unit metadata
     */
    public static void createInstance(UnitsDataStorage sql){
        // Each call replaces the stored instance; getInstance returns null until the first call.
        msInstance = new UnitsProviderImpl(sql);
    }

    /**
     * Return the Units storage path where unit metadata list and unit poster thumbnails are stored.
     * @return The Units storage path where unit metadata list and unit poster thumbnails are stored.
     */
    public static String getUnitsStoragePath(){
        // The config path is joined directly to "units/", so any trailing separator must come from
        // the config.
        return TrainerApplication.getConfig().getStoragePath() + "units/";
    }

    /**
     * A Static getInstance() method
     * @return The UnitsProvider object previously saved by createInstance.
     */
    public static UnitsProvider getInstance(){
        return msInstance;
    }

    /**
     * Asynchronously starts downloading (if not already started or finished).
     * Does nothing if called for already downloading unit
     * @param unitId The unit ID
     */
    public abstract void downloadUnit(long unitId);

    /**
     * Cancels download of the unit
     * @param unitId The unit ID
     */
    public abstract void cancelDownloadUnit(long unitId);

    /**
     * Retrieves the details of a unit which is downloading at the moment.
     * @param unitId the unit ID
     * @return Details of the downloading unit.
     */
    public abstract DownloadingUnit getUnitAtDownloading(long unitId);

    /**
     * Check if the given unit is at downloading state.
     * @param unitId the unit ID
     * @return true if the given unit is remote and is at downloading state,
     * otherwise return false.
     */
    public abstract boolean isUnitDownloading(long unitId);

    /**
     * Retrieve a Unit Metadata of the unit
     * @param unitId the unit ID
     * @return UnitMetadata oject representing the unit
     */
    public abstract UnitMetadata getUnitMetadata(long unitId);

    /**
     * Retrieves all the units Metadata as UnitMetadata array.
     * @return UnitMetadata array of all the units
     */
    public abstract UnitMetadata[] getAllUnitMetadata();

    /**
     * Retrieves a unit for usage.
     *
     * Note:
     * 1. Parses the stored unit file in the case of a locally stored unit and creates a unit object accordingly.
     * 2. The Unit object ready for usage is cached and hence handles are supplied quickly for repeated calls.
     * @param unitId the unit ID
     * @return The ready unit (if downloaded) or null otherwise.
     */
    public abstract Unit retreiveReadyUnit(long unitId);

    /**
     * Deletes local unit files.
     * Note:
     * If unit is at downloading state, the download will be cancelled.
     * @param unitMetadata the unit Metadata
     */
    public abstract void deleteLocalUnitData(UnitMetadata unitMetadata);

    /**
     * Tell the units provider about a newly available metadata version available on remote server.
     * Upon this call the units provider decides wether or not it need to download new metadata.
     * @param mdVer Metadata version string. Can be null. Null argument is treated as no-op.
     */
    public abstract void notifyMostRecentMetadataVersion(String mdVer) throws IOException, XmlPullParserException, FailedLmsServiceCallException, ParserConfigurationException, SAXException;

    ///////////////////////////////////////////////
    ///// Implementation
    //////////////////////////////////////////////

    private static class UnitsProviderImpl extends UnitsProvider implements UnitDownloadStatusListener {
        final private static String TAG = "SP_ST UnitPrvdr";
        private final UnitsDataStorage mSql;
        private final Map<UnitMetadata,DownloadingUnit> mDownloadingUnits;
        private final Map<UnitMetadata,Unit> mReadyUnits;
        private final Map<Long, UnitMetadata> mMetadata;

        private UnitsProviderImpl(UnitsDataStorage sqlStorage){
            mSql = sqlStorage;
            mDownloadingUnits = new HashMap<UnitMetadata, DownloadingUnit>();
            mReadyUnits = new HashMap<UnitMetadata, Unit>();
            mMetadata = new HashMap<Long, UnitMetadata>();
            // Registers with the downloader before metadata is loaded, so this instance receives
            // download callbacks for its whole life.
            TrainerApplication.getDownloader().addUnitDownloadStatusListener(this);
            loadLocalStoredUnitsMetadata();
        }

        private void loadUnitDetails(UnitMetadata md){
            // A null result only logs and keeps the files; an exception deletes the unit's stored
            // files, so a corrupt unit must be downloaded again.
            try {
                Unit unit = Builder.builderObject(md);
                if (unit != null) {
                    SpLog.d(TAG,"Unit " + md.Id + " parsed! Type:" + unit.getClass().getName());
                    mReadyUnits.put(md,unit);
                    // Replaces the metadata entry for this Id with the object just parsed.
                    mMetadata.put(md.Id,md);
                } else {
                    SpLog.e(TAG,"Unit " + md.Id + " failed to be parsed! This is OK, if it is a freshly downloaded unit. Name:" + md.Name);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                SpLog.e(TAG,"Failed to parse local stored unit at " + md.getStoragePath() + ": " + ex.getMessage(),ex);
                SpLog.i(TAG,"Deleting stored files (from: " + md.getStoragePath() + "...");
                Downloader.deleteFile(md.getStoragePath());
            }
        }

        @Override
        public synchronized void onUnitDownloadProgressTick(UnitMetadata unitMetadata, int itemsDownloaded,int itemsToDownload) {
            // Ticks for units not tracked here, such as cancelled ones, are ignored.
            if(mDownloadingUnits.containsKey(unitMetadata)) {
                mDownloadingUnits.get(unitMetadata).setProgress(itemsDownloaded,itemsToDownload);
            }
        }

        @Override
        public synchronized void onUnitDownloadFailed(UnitMetadata unitMetadata, Exception exception) {
            // The failure is set on the unit; its download thread then ends without completing,
            // and the cancel it reports drops the unit, so it can be downloaded again.
            if(mDownloadingUnits.containsKey(unitMetadata)) {
                mDownloadingUnits.get(unitMetadata).setFailure(exception);
                SpLog.w(TAG,"Download progress: unit " + unitMetadata.Id + " downloading failed!");
            }
            // Analytics gets the LMS error code for LMS failures and 0 for any other exception.
            if (exception instanceof FailedLmsServiceCallException){
                FailedLmsServiceCallException lmsError = (FailedLmsServiceCallException) exception;
                SpAnalytics.onDownloadUnit(SpAnalytics.ProgressState.Failed, lmsError.getLmsErrorCode());
            }
            else{
                SpAnalytics.onDownloadUnit(SpAnalytics.ProgressState.Failed, 0);
            }
        }

        @Override
        public synchronized void onUnitDownloaded(UnitMetadata unitMetadata) {
            SpAnalytics.onDownloadUnit(SpAnalytics.ProgressState.Ended, (int)unitMetadata.Id);
            if(mDownloadingUnits.containsKey(unitMetadata)){
                // Marks the unit complete before dropping it, so anyone still holding the
                // DownloadingUnit sees 1 of 1.
                mDownloadingUnits.get(unitMetadata).setProgress(1, 1);
                mDownloadingUnits.remove(unitMetadata);
            }
            if(mReadyUnits.containsKey(unitMetadata)){
                // Drops any cached copy so the freshly downloaded files are parsed again.
                mReadyUnits.remove(unitMetadata);
            }
            loadUnitDetails(unitMetadata);
        }

        @Override
        public synchronized void onUnitDownloadCanceled(UnitMetadata unitMetadata) {
            SpAnalytics.onDownloadUnit(SpAnalytics.ProgressState.Canceled, (int)unitMetadata.Id);
            if(mDownloadingUnits.containsKey(unitMetadata)){
                // Cancel uses the same -1/-1 marker as failure, but with no exception.
                mDownloadingUnits.get(unitMetadata).setProgress(-1, -1);//Indicates Canceled
                mDownloadingUnits.remove(unitMetadata);
            }
        }

        @Override
        public synchronized UnitMetadata[] getAllUnitMetadata() {
            ArrayList<UnitMetadata> sorted = new ArrayList<UnitMetadata>(mMetadata.values());
            Collections.sort(sorted,new Comparator<UnitMetadata>() {
                @Override
                public int compare(UnitMetadata object1, UnitMetadata object2) {
                    int diff;
                    // Order: free units first, then ascending Level, then ascending SortOrder. For
                    // example, a free level 2 unit comes before a non-free level 1 unit.
                    if(object1.Id == object2.Id)
                        diff = 0;
                    else if(object1.Free && !object2.Free)
                        diff = -1;
                    else if(!object1.Free && object2.Free)
                        diff = 1;
                    else if(0 == (diff = (object1.Level - object2.Level)))
                        diff = object1.SortOrder - object2.SortOrder;
                    return diff;
                }
            });
            SpLog.d(TAG,"Have " + sorted.size() + " units to return.");
            return sorted.toArray(new UnitMetadata[0]);
        }

        /**
         * Starts downloading and eventually will add the downloaded object to downloaded objects list.
         * Does nothing if called for already downloading unit
         * @param unitId
         */
        @Override
        public synchronized void downloadUnit(long unitId) {
            // Recorded as started even when the unit is already downloading or ready and no
            // download begins.
            SpAnalytics.onDownloadUnit(SpAnalytics.ProgressState.Started, (int)unitId);
            UnitMetadata md = mMetadata.get(unitId);
            // Ready units are never queued again; deleteLocalUnitData must remove them first.
            if(!mDownloadingUnits.containsKey(md) && !mReadyUnits.containsKey(md)) {
                TrainerApplication.getDownloader().addUnitForDownload(md);
                mDownloadingUnits.put(md,new DownloadingUnit(md));
            }
        }

        /**
         * Cancels the download and removes the unit from downloading units list
         * @param unitId unit identifier
         */
        @Override
        public synchronized void cancelDownloadUnit(long unitId){
            UnitMetadata md = mMetadata.get(unitId);
            // Only units still tracked as downloading are cancelled; failed ones are still
            // tracked, so they can be cancelled too.
            if (mDownloadingUnits.containsKey(md)) {
                TrainerApplication.getDownloader().cancelUnitDownload(md);
                SpLog.d(TAG,"Removing downloading unit from UnitsProvider lists");
                mDownloadingUnits.remove(md);
            }
            else
                SpLog.w(TAG,"A call for cancelDownloadUnit was done on a unit which is not in Download state");
        }

        @Override
        public synchronized boolean isUnitDownloading(long unitId){
            return mDownloadingUnits.containsKey(mMetadata.get(unitId));
        }

        @Override
        public synchronized DownloadingUnit getUnitAtDownloading(long unitId) {
            UnitMetadata md = mMetadata.get(unitId);
            return mDownloadingUnits.containsKey(md)?mDownloadingUnits.get(md):null;
        }

        @Override
        public synchronized Unit retreiveReadyUnit(long id) {
            UnitMetadata md = mMetadata.get(id);
            if (md == null)
                return null;

            // Only locally stored units are parsed lazily; for any other unit the result is
            // whatever is already cached, possibly null.
            if (md.isLocallyStoredUnit()){
                if (!mReadyUnits.containsKey(md)) {
                    SpLog.d(TAG, "Lazy reading unit " + md.Id + " data from " + md.getStoragePath());
                    loadUnitDetails(md);
                }
            }

            return mReadyUnits.get(md);
        }

        @Override
        public synchronized void deleteLocalUnitData(UnitMetadata unitMetadata) {
            SpLog.i(TAG,"About to delete unit " + unitMetadata.Id + " aka " + unitMetadata.Name);
            // Both the unit and poster downloads are cancelled whatever the unit's current state.
            TrainerApplication.getDownloader().cancelUnitDownload(unitMetadata);
            TrainerApplication.getDownloader().cancelUnitPosterDownload(unitMetadata);
            mDownloadingUnits.remove(unitMetadata);
            // The metadata entry stays in mMetadata, so the unit can still be listed and
            // downloaded again.
            mReadyUnits.remove(unitMetadata);
            // Only locally stored units have files to delete.
            if(unitMetadata.isLocallyStoredUnit())
                Downloader.deleteFile(unitMetadata.getStoragePath());
        }

        private synchronized void onUnitMetadataAvailable(UnitMetadata[] unitsMetaData, String mdVersion) {
            // When Ids repeat, the later entry wins; hard-coded units are appended last, so they
            // override server entries with the same Id.
            Map<Long,UnitMetadata> newMap = new HashMap<Long, UnitMetadata>();
            for(UnitMetadata newMd : unitsMetaData)
                newMap.put(newMd.Id, newMd);
            mMetadata.clear();
            mMetadata.putAll(newMap);
            ((VelbeTecSQLiteConnection)mSql).setUnitsMetadata(mdVersion, unitsMetaData);
        }

        @Override
        public synchronized UnitMetadata getUnitMetadata(long unitId) {
            UnitMetadata md = mMetadata.get(unitId);
            if(md == null)
                SpLog.e(TAG,"There is no unit with ID: " + unitId);
            return md;
        }

        @Override
        public void notifyMostRecentMetadataVersion(String metadataVersion) throws IOException, XmlPullParserException, FailedLmsServiceCallException, ParserConfigurationException, SAXException {
            if (metadataVersion == null)
                return;

            String knownMdVersion = mSql.getCurrentMetadataVersion();
            SpLog.d(TAG,"Got notification about Metadata version: " + metadataVersion + ", while I have " + knownMdVersion);
            // Any difference in the version string triggers a full reload; no older or newer
            // ordering is applied.
            if(!knownMdVersion.equals(metadataVersion)) {
                SpLog.i(TAG,"New metadata is available in the server (version " + metadataVersion + "). Asking for URL...");
                reloadMetadataFromLms(metadataVersion);
                // Rebuilds the in-memory map from storage, so it matches what was just saved, plus
                // the hard-coded units.
                loadLocalStoredUnitsMetadata();
            }
        }

        private synchronized void loadLocalStoredUnitsMetadata(){
            // The finally block adds the hard-coded units even if reading storage throws; the
            // exception still propagates afterwards.
            try{
                UnitMetadata[] mds = mSql.getAllUnitsMetadata();
                mMetadata.clear();
                for(UnitMetadata md : mds)
                    mMetadata.put(md.Id,md);
            }
            finally{
                ArrayList<UnitMetadata> hardCodedUnits = new ArrayList<UnitMetadata>();
                completeMetadataListWithHardCodedUnits(hardCodedUnits);
                for(UnitMetadata md : hardCodedUnits)
                    if(!mMetadata.containsKey(md.Id))
                        mMetadata.put(md.Id,md);
            }
        }

        private void reloadMetadataFromLms(String metadataVersion) throws IOException, XmlPullParserException, FailedLmsServiceCallException, ParserConfigurationException, SAXException {
            String xml = TrainerApplication.getLmsConnector().getMetadataListXml();
            ArrayList<UnitMetadata> unitsMetaData = new ArrayList<UnitMetadata>();
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities in the server response
            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException e) {
                // The parser does not support these features
            }
            factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document dom = builder.parse(new InputSource(new StringReader(xml)));
			// Matches UnitMetadata elements at any depth under the root, in document order.
			NodeList mdNodes = dom.getDocumentElement().getElementsByTagName("UnitMetadata");
            SpLog.d(TAG,"Found " + mdNodes.getLength() + " metadata items in server response.");
            for (int i = 0; i < mdNodes.getLength(); i++) {
				final Element node = (Element)mdNodes.item(i);
				final UnitMetadata md = new UnitMetadata(node);
                SpLog.d(TAG,"Got unit metadata from server: " + "id:" + md.Id + " name:" + md.Name);
                unitsMetaData.add(md);
            }
            completeMetadataListWithHardCodedUnits(unitsMetaData);
            // The server list replaces the whole in-memory map, and is saved together with this
            // version.
            onUnitMetadataAvailable(unitsMetaData.toArray(new UnitMetadata[0]),metadataVersion);
        }

        private void completeMetadataListWithHardCodedUnits(ArrayList<UnitMetadata> unitsMetaData) {
            File welcomePoster = new File(UnitMetadata.calcualteUnitStoragePath(WelcomeUnit.WELCOME_UNIT_ID), "poster_0.jpg");
            // The Welcome unit is listed only when its poster file already exists in its storage
            // path.
            if (welcomePoster.exists())
                unitsMetaData.add(new UnitMetadata(WelcomeUnit.WELCOME_UNIT_ID, "Welcome", "" + UnitMetadata.calcualteUnitStoragePath(WelcomeUnit.WELCOME_UNIT_ID) + "poster_0.jpg", "Welcome", "None", 0, true, 0));
            // The branding hook runs last and may change the list built so far.
            TrainerApplication.getBranding().customizeUnitsMetadataList(unitsMetaData);
        }
    }

    private static UnitsProvider msInstance;
}
