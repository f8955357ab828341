/*
 * Holds a list of codec names parsed from a single comma-separated string.
 */
package com.calvinix.model.videopodcast;

import java.util.ArrayList;
import java.util.Arrays;

public class CodecItem{


    private ArrayList<String> codecs;


    /**
     * Splits on bare commas without trimming, so "a, b" yields "a" and " b"; codecs stays null
     * until this is called.
     */
    public void setCodecs(String codecsString){
        this.codecs= new ArrayList<String>(Arrays.asList(codecsString.split(",")));

    }

    public ArrayList<String> getCodecs(){
        return this.codecs;
    }




}
