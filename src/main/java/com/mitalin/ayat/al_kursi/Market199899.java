/*
 * Opens a store link from a string resource in the store MarketHelper detects (Amazon, Samsung or
 * Google Play), passing a primary URL and a web fallback to openLink, then tags the store in
 * Analytics.
 */
package com.mitalin.ayat.al_kursi;

import android.content.Context;
import android.widget.Toast;

public class Market199899 {
  public void runIntent(Context ctx) {
    String link = ctx.getApplicationContext().getResources().getString(R.string.Market199899_sublink);
    
    if (MarketHelper.isAmazon()) { // Amazon App Store
      
      // grab package name
      String pkg = MarketHelper.getPackageName(link);
      
      // An empty package name leaves no Amazon link to build, so only a toast is shown.
      if (pkg.length() > 0) {
      
    	  String url = "amzn://apps/" + pkg,
    			  fbUrl = "http://www.amazon.com/gp/mas/dl/" + pkg;
    	  
    	  MarketHelper.openLink(ctx, url, fbUrl);
        
    	  Analytics.trackEvent("Market", url, null);
		  Analytics.trackDetail("Market", "Amazon", null);
		  Analytics.send();
		  
      } else {
        Toast.makeText(ctx, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
      }
      
    } else if (MarketHelper.isSamsung()) { // Samsung Apps

      String url = MarketHelper.getSamsungAppsUrl(ctx, link);
      
      // A null or empty Samsung URL opens nothing and records no store detail.
      if (url != null && !url.equals("")) {
        MarketHelper.openLink(ctx, url, url);
        
        Analytics.trackEvent("Market", url, null);
		Analytics.trackDetail("Market", "Samsung Apps", null);
		Analytics.send();
      }        
      
    } else { // Google Play
    
      // The fallback adds an apps path over http for details? or developer? links, an apps path
      // over https for dev?, and a plain store path otherwise.
      String url = "market://" + link,
    		  fbUrl = (link.startsWith("details?") || link.startsWith("developer?") ? "http://play.google.com/store/apps/" : link.startsWith("dev?") ? "https://play.google.com/store/apps/" : "http://play.google.com/store/") + link;
    			  
      MarketHelper.openLink(ctx, url, fbUrl);

	  Analytics.trackEvent("Market", url, null);
      Analytics.trackDetail("Market", "Google Play", null);
      Analytics.send();
    }
        
    // Reached by every branch.
    Analytics.finishEvent("Market");
    Analytics.flush();
  }
}
