/*
 * Callbacks reporting how a purchase attempt ended, including a server failure with its address.
 */
package com.velbetec.common;

public interface BuyResultListener
{
    public void onBuySilentFinish();

    public void onBuySuccessful();

    public void onBuyFailed();

    public void onBuyVelbeTecServerFailed( String velbetecUrl );
}
