/*
 * Chooses a device icon from a model name string. A null name gives the unknown icon and "QGenie"
 * gets its own icon. Any other name is split on "-", and the prefix plus the leading characters of
 * the second part decide the icon. For example, "TS-451" has no "U", its first two chars "45" are
 * not "10", and its first char "4" gives ic_nas_4.
 */
package com.zendavel.login.servermanager;

import android.widget.ImageView;

import com.zendavel.com.qgetprotablet.R;

public class ServerIcon {
	public static void setImage(String modelName,ImageView imageView){
		if (modelName == null){
			imageView.setBackgroundResource(R.drawable.ic_nas_unknown);
		}else if (modelName.equals("QGenie")){
			imageView.setBackgroundResource(R.drawable.ic_qgenie);
		}else{
			// split drops trailing empty parts, so "TS-" gives one element and falls through to
			// the unknown icon.
			String[] typeString = modelName.split("-");
			if(typeString == null || typeString.length < 1 || typeString[0] == null){
				imageView.setBackgroundResource(R.drawable.ic_nas_unknown);
			}else if (typeString[0].equals("IS")){
				imageView.setBackgroundResource(R.drawable.ic_nas_is);
			}else if (typeString[0].equals("HS")){
				imageView.setBackgroundResource(R.drawable.ic_nas_hs);
			}else if (typeString.length >= 2 && null != typeString[1]) { //for NAS
				if (typeString[1].contains("U")){ //for rack mount
					// An "EC" prefix is skipped. In "TS-EC1679U", the "U" marks rack mount and
					// "EC" moves the check to chars 2-3, "16", which gives ic_nas_4u.
					String subString = typeString[1].substring(0, Math.min(2, typeString[1].length()));
					if (subString.equals("EC"))
						subString = typeString[1].substring(2, Math.min(4, typeString[1].length()));
					
					if (subString.equals("16"))
						imageView.setBackgroundResource(R.drawable.ic_nas_4u);
					else if (subString.equals("12"))
						imageView.setBackgroundResource(R.drawable.ic_nas_3u);
					else{
						// Falls back to the first character alone, so "879U" gives "8" and
						// ic_nas_2u.
						String num = typeString[1].substring(0, 1);
						if (num.equals("8"))
							imageView.setBackgroundResource(R.drawable.ic_nas_2u);
						else if (num.equals("4"))
							imageView.setBackgroundResource(R.drawable.ic_nas_1u);
						else
							imageView.setBackgroundResource(R.drawable.ic_nas_unknown);
					}
						
						
				}else{ //not rack mount
					String subString = typeString[1].substring(0, Math.min(2, typeString[1].length()));
					if (subString.equals("EC"))
						subString = typeString[1].substring(2, Math.min(4, typeString[1].length()));
					
					if (subString.equals("10"))
						imageView.setBackgroundResource(R.drawable.ic_nas_10);
					else{
						String num = typeString[1].substring(0, 1);
						if (num.equals("8"))
							imageView.setBackgroundResource(R.drawable.ic_nas_8);
						else if (num.equals("6"))
							imageView.setBackgroundResource(R.drawable.ic_nas_6);
						else if (num.equals("5"))
							imageView.setBackgroundResource(R.drawable.ic_nas_5);
						else if (num.equals("4"))
							imageView.setBackgroundResource(R.drawable.ic_nas_4);
						else if (num.equals("2"))
							imageView.setBackgroundResource(R.drawable.ic_nas_2);
						else if (num.equals("1"))
							imageView.setBackgroundResource(R.drawable.ic_nas_1);
						else
							imageView.setBackgroundResource(R.drawable.ic_nas_unknown);
					}
				}
			}
			else{
				imageView.setBackgroundResource(R.drawable.ic_nas_unknown);
			}
			
		}	
	}
}
