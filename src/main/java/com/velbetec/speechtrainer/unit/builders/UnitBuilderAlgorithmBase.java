package com.velbetec.speechtrainer.unit.builders;

import com.velbetec.speechtrainer.unit.UnitMetadata;

import java.util.Queue;

/**
 * A base class for {@link BuilderAlgorithm} algorithms. Provides state machine functionality
 */
public abstract class UnitBuilderAlgorithmBase implements BuilderAlgorithm {
	protected final UnitMetadata mUnitMetadata;
	private final Queue<ItemToDownload> mItemsToDownload;

	public UnitBuilderAlgorithmBase(UnitMetadata md) {
		mUnitMetadata = md;
		// Calls the subclass override from this constructor, before subclass field initializers
		// run, so the override must not rely on subclass fields.
		mItemsToDownload = getInitialItemsToDownload();
	}
	
	protected abstract Queue<ItemToDownload> getInitialItemsToDownload();
	

	@Override
	public ItemToDownload getNextItem() throws Exception {
		if (mItemsToDownload.size() <= 0) {
			throw new Exception("All data available!");
		}

		// peek, not poll: the item stays at the head until setItemDownloaded, so repeated calls
		// return the same item.
		return mItemsToDownload.peek();
	}
	@Override
	public int getActionsLeft() {
		return mItemsToDownload.size();
	}
	
	@Override
	public boolean hasMoreToDownload() {
		return getActionsLeft() > 0;
	}
	
	@Override
	public void setItemDownloaded(ItemToDownload item) {
		// Removes the head whatever item is passed, so callers must pass the item from
		// getNextItem.
		mItemsToDownload.poll();
		onItemDownloaded(item);
		
		ItemToDownload[] extraItems = item.additionalItemsToDownload();
		if (extraItems != null) {
			// Queue any additional items the downloaded item requires
			for (ItemToDownload newItem: extraItems){
				// Appended at the tail, so handled after every item already queued.
				mItemsToDownload.add(newItem);
			}
		}
		
	}
	
	
	/**
	 * Notifies the algorithm implementation that a certain item was successfully downloaded
	 */
	protected abstract void onItemDownloaded(ItemToDownload item);
}
