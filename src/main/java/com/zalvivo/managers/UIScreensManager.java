/*
 * sharedInstance returns null and showUIScreen has an empty body.
 */
package com.zalvivo.managers;

public class UIScreensManager {
	
	public static UIScreensManager sharedInstance(){
		return null;
	}
	
	public void showUIScreen(){
		
	}

}
