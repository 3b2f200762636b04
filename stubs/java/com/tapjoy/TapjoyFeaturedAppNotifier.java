/* Stand-in for the Tapjoy SDK (see TapjoyConnect): the featured-app callback. */
package com.tapjoy;

public interface TapjoyFeaturedAppNotifier {
	void getFeaturedAppResponse(TapjoyFeaturedAppObject featuredApp);

	void getFeaturedAppResponseFailed(String error);
}
