/*
 * Carries a video's title, two thumbnail strings and a list of resolution strings, all set and
 * read through plain accessors. Only the UTF-8 title getter changes its value on the way out.
 */
package com.zendavel.com.qgetpro.datatype;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class YoutubeVideoData {
	private String title = "";
	private String thumbnail = "";
	private String largestThumbnail = "";
        /**
         * Stays null until setResolution is called, so getResolution can return null.
         */
        private ArrayList<String> resolutionList =null;

	public void setTitle(String m_title) {
		title = m_title;
	}

	public void setThumbnail(String m_thumbnail) {
		thumbnail = m_thumbnail;
	}
        
        public void setlargestThumbnail (String m_largestThumbnail) {
            largestThumbnail=m_largestThumbnail;
        }

        public void setResolution(ArrayList<String> resAryList) {
            resolutionList=resAryList;
        }
	
	public String getTitle() {
		return title;
	}

        /**
         * Encodes the title with the platform default charset, then decodes those bytes as UTF-8.
         * If UTF-8 is reported unsupported, the raw title is returned instead.
         */
        public String getUTF8title(){
            String utf8Title;
            
                try {
                    utf8Title=new String(title.getBytes(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    utf8Title=this.title;
                }
           
            
            return utf8Title;
        }
        
	public String getthumbnail() {
		return thumbnail;
	}
        
        public String getlargestThumbnail () {
            return largestThumbnail;
        }
        
        public ArrayList<String> getResolution(){
            return resolutionList;
        }
}
