/* Stand-in for the Tapjoy SDK (see TapjoyConnect): a featured app; the stand-in serves none. */
package com.tapjoy;

public class TapjoyFeaturedAppObject {
}
