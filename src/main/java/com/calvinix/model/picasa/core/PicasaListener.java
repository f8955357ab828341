/*
 * Implements the album-loaded callback of PicasaModule's client listener with an empty body, so
 * any loaded list is ignored.
 */
package com.calvinix.model.picasa.core;

import com.calvinix.model.picasa.PicasaModule;
import com.calvinix.model.picasa.model.AlbumEntry;

import java.util.List;

public class PicasaListener implements PicasaModule.PicasaClientListener {

    @Override
    public void onAlbumLoaded(List<AlbumEntry> photosItemList) {

    }
}
